/*
 * Shows one weather image in a zoomable view, with a toolbar title and a publish-date caption
 * built from the intent extras. onCreate reads a CardDataItem parcel and an ocean description from
 * the extras. It clears the item's stored alert counter when the item has a publish time and
 * pending alerts, then hands the item and the whole bundle to getImage. getImage loads the URL
 * through Glide. On failure it sends a HEAD request with OkHttp to choose a no-connection,
 * tap-to-retry or no-image state, each applied on the UI thread. Leaving by the up arrow or the
 * back button returns RESULT_OK to the caller.
 */
package mx.gob.tallelix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.IOException;

import mx.gob.tallelix.GlideApp;
import mx.gob.tallelix.R;
import mx.gob.tallelix.adapter.model.CardDataItem;
import mx.gob.tallelix.util.AppConstants;
import mx.gob.tallelix.util.UtilApp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MeteorologyDetailActivity extends AppCompatActivity {

    private static final String TAG = MeteorologyDetailActivity.class.getSimpleName();

    private Toolbar toolbar;

    /**
     * Receives the remote image, a fallback mipmap, or a spinner placeholder that also works as a
     * retry button.
     */
    PhotoView imageView;

    /**
     * Shows the publish-date caption, which a status message replaces when the load fails.
     */
    TextView textViewDescription;

    /**
     * Hidden on success and in every branch that follows the HEAD check.
     */
    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_metereology_detail);

        toolbar = findViewById(R.id.toolbar);
        imageView = findViewById(R.id.ivImage);
        textViewDescription = findViewById(R.id.tvDescription);
        progressBar = findViewById(R.id.progressBar);

        // The up arrow enabled here is routed through onSupportNavigateUp to onBackPressed.
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            // Stays empty when the item is missing or has no publish time, leaving the caption
            // blank.
            String dateDescription = "";

            String oceanDescription = mBundle.getString(AppConstants.OCEAN_DESCRIPTION_KEY);
            CardDataItem cardDataItem = mBundle.getParcelable(CardDataItem.class.getName());

            if (cardDataItem != null) {
                // A value of 0 means no publish time, so no caption is built and the alert counter
                // is left alone.
                if (cardDataItem.getLastPublishedDate() != 0) {
                    // Label and timestamp are joined by a bare colon with no space, and the time
                    // uses the pattern day/month/year hours:minutes:seconds.
                    dateDescription = String.format("%s:%s",
                            getString(R.string.description_img_alert_published_date),
                            UtilApp.getDate(cardDataItem.getLastPublishedDate(), "dd/MM/yyyy HH:mm:ss"));
                    // The reset needs both a publish time and pending alerts. It is keyed by ocean
                    // and meteorology ids, while the item object in the bundle keeps its old
                    // count.
                    if (cardDataItem.getAlarmCounter() > 0) {
                        UtilApp.resetAlertCounter(getApplicationContext(),
                                cardDataItem.getIdOcean(),
                                cardDataItem.getIdMetereology());
                    }
                }
            }

            // The whole bundle is passed along so a retry can relaunch this activity with
            // identical extras.
            getImage(cardDataItem, mBundle);

            textViewDescription.setText(dateDescription);
            // The title is the ocean description, a space, then the card text.
            getSupportActionBar().setTitle(String.format("%s %s", oceanDescription , cardDataItem.getText()));
        }
    }

    /**
     * Starts an asynchronous Glide load of the item's URL into imageView. The signature built from
     * lastPublishedDate gives each publication its own cache entry, so a republished image at the
     * same URL is fetched again, while an unchanged date is served from cache.
     */
    private void getImage(CardDataItem cardDataItem, Bundle bundle) {
        GlideApp.with(getApplicationContext())
                .load(cardDataItem.getUrl())
                .fitCenter()
                .signature(new ObjectKey(String.valueOf(cardDataItem.getLastPublishedDate())))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Verificamos si no hay conexión a internet
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(cardDataItem.getUrl())
                                .head()
                                .build();

                        // Callbacks run on an OkHttp worker thread, which is why every view change
                        // below is wrapped in runOnUiThread.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                runOnUiThread(() -> {
                                    GlideApp.with(getApplicationContext())
                                            .load(R.mipmap.background_digaohm)
                                            .fitCenter()
                                            .into(imageView);

                                    textViewDescription.setText(getString(R.string.description_img_alert_no_connection));
                                    progressBar.setVisibility(View.GONE);
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                try {
                                    if (response.isSuccessful()) {
                                        runOnUiThread(() -> {
                                            imageView.setImageResource(R.mipmap.spinner_76_inner_holo);
                                            imageView.setOnClickListener(v -> {
                                                // Retry finishes this instance and starts a fresh
                                                // one with the same extras, which reruns onCreate
                                                // and the Glide load.
                                                MeteorologyDetailActivity activity = MeteorologyDetailActivity.this;
                                                Intent intent = new Intent(activity, MeteorologyDetailActivity.class);
                                                intent.putExtras(bundle);
                                                activity.finish();
                                                activity.startActivity(intent);
                                            });

                                            textViewDescription.setText(getString(R.string.description_img_alert_timeout));
                                            progressBar.setVisibility(View.GONE);
                                        });
                                    } else {
                                        runOnUiThread(()-> {
                                            GlideApp.with(getApplicationContext())
                                                    .load(R.mipmap.background_digaohm)
                                                    .fitCenter()
                                                    .into(imageView);

                                            textViewDescription.setText(getString(R.string.description_img_alert_no_image));
                                            progressBar.setVisibility(View.GONE);
                                        });
                                    }
                                } catch (Exception ex) {
                                    // Se ignoran los errores al procesar la respuesta.
                                } finally {
                                    // Closing here releases the response on every path, including
                                    // when an exception is swallowed.
                                    response.close();
                                }
                            }
                        });

                        // Returning false lets Glide continue its own failure handling on the
                        // target; the fallback views are set separately once the HEAD request
                        // answers.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide put the drawable into imageView itself.
                        return false;
                    }
                })
                .into(imageView);
    }

    @Override
    public boolean onSupportNavigateUp() {
        Log.d(TAG, "onSupportNavigateUp: ");
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
        // The caller always gets RESULT_OK with an empty intent, whether or not the image loaded;
        // finish closes the screen instead of calling super.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
