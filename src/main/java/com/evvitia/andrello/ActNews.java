/*
 * Shows a list of news items fetched from the remote server, each row with a title, a short
 * description and a downloaded image, and opens the detail screen when a row is tapped. onCreate
 * checks connectivity, then sends a GET with the app ID and language. The success callback copies
 * each news object's fields into parallel arrays indexed by position and hands them to
 * LazyAdapter. The adapter stores those arrays in the activity's own fields, so getView and the
 * row touch listeners read shared activity state. The loading dialog shown at start is dismissed
 * on every path: offline, error or empty response, success and failure.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;

import utils.Helper;
import utils.ImageDownloader;
import utils.ImageLoader;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class ActNews extends AppCompatActivity {
	

    ListView list;
    LazyAdapter adapter;
    // Row-position-indexed news IDs, set by the LazyAdapter constructor; the touch listener reads
    // id[position] to choose which news the detail screen opens.
    int id[];
    JsonObject local_data,local_data_azienda ;
    private Helper helper = new Helper();
    ActNews mContext;
    private String 	immagini[];
    private String titoli[];
    private String testi[];
    public String[] imageUrls,titles,descrizioni;
    public ImageLoader imageLoader;
    private Dialog loading;
    int cacheSize;
    // id_news and newNews are filled in onSuccess, one entry per news object; nuova receives
    // newNews when the adapter is built.
    int[] id_news,newNews, nuova;

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this.getApplicationContext()).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this.getApplicationContext()).activityStop(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests are started with the application context, so cancelling with the same context
        // stops the pending news download before its callback can touch this destroyed screen.
        client.cancelRequests(this.getApplicationContext(), true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        this.cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        local_data = helper.getDataByIdentifier("btn_novita",getApplicationContext());
        setContentView(R.layout.activity_news2);
        local_data_azienda = helper.getDataByIdentifier("btn_azienda",getApplicationContext());
        // The dialog is shown before the connectivity check, so each branch below must dismiss it
        // itself.
        this.loading = Helper.loading(this,getResources().getString(R.string.caricamento),getResources().getString(R.string.caricamento_corso));
        this.loading.show();
        mContext = this;
        this.setTitle(local_data.get("btn_text").getAsString());
        LinearLayout lay = (LinearLayout)findViewById(R.id.act_news);
		lay.removeAllViews();
        // When offline, no request is made; the OK button starts ActMain without finishing this
        // screen.
        if(!helper.isOnline(mContext)) {

            loading.dismiss();
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle(getResources().getString(R.string.avviso));
            dialog.setIcon(R.drawable.warning);
            dialog.setMessage(getResources().getString(R.string.nessuna_connessione))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();


                            Intent intent = new Intent(mContext, ActMain.class);
                            mContext.startActivity(intent);

                        }
                    });

            AlertDialog alert = dialog.create();
            alert.show();
        }
        else {
        // The ID and language come from the application object, which is cast to
        // PersonalAutoBodyShop, so the app must run with that Application class.
        RequestParams params = new RequestParams();
        params.put("ID", String.valueOf(((PersonalAutoBodyShop)getApplication()).getID()));
        params.put("language",((PersonalAutoBodyShop)getApplication()).getLanguage());
        // The timeout is set before the request starts so that it applies to this GET.
        client.setTimeout(((PersonalAutoBodyShop)getApplication()).getTimeoutInMillisec());
        client.get(this.getApplicationContext(), ((PersonalAutoBodyShop)getApplication()).getRemoteUrl() + "get.news.local.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				JsonObject json = new JsonParser().parse(response).getAsJsonObject();
				JsonArray data = json.getAsJsonArray("data");

				// The "error" key is checked first, so data.size() is read only when no error is
				// reported; either case shows a dialog whose OK button finishes this screen.
				if (json.has("error") || data.size() == 0) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(getResources().getString(R.string.impossibile_procedere));
                    dialog.setIcon(R.drawable.warning);
                    dialog.setMessage(getResources().getString(R.string.nessuna_news))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
									mContext.finish();

                                }
                            });

                    AlertDialog alert = dialog.create();
                    alert.show();
					loading.dismiss();
					return;
				}
                int i =0;
                // All five arrays take the response's length, so i runs from 0 to size-1 in the
                // loop; with 3 news objects, indices 0, 1 and 2 are written.
                id_news = new int[data.size()];
				newNews = new int[data.size()];
                descrizioni = new String[data.size()];
                imageUrls = new String[data.size()];
                titles = new String[data.size()];
                // get the json data
                for (JsonElement news : data) {

                    newNews[i] = news.getAsJsonObject().get("has_notification").getAsInt();
					id_news[i] = news.getAsJsonObject().get("new_id_news").getAsInt();
                    descrizioni[i] = news.getAsJsonObject().get("new_descBreve").getAsString();
                    titles[i] = news.getAsJsonObject().get("new_titolo").getAsString();
                    imageUrls[i] = news.getAsJsonObject().get("new_image").getAsString();

                i++;
                }

                // The layout is inflated again here, so the background and the list are set on a
                // fresh view tree.
                setContentView(R.layout.activity_news2);
				setBackground();
				list = (ListView) findViewById(R.id.listView1);
                 adapter = new LazyAdapter(mContext,imageUrls,titles,descrizioni,id_news,newNews);
				list.setAdapter(adapter);
				loading.dismiss();

			}

			@Override
			public void onFailure(Throwable e) {
				loading.dismiss();
				Intent n = new Intent(ActNews.this, ActConnessione.class);
				startActivity(n);
                ActNews.this.finish();

			}
		});
        }
	}
// One client is shared by the request in onCreate and the cancel in onDestroy.
AsyncHttpClient client = new AsyncHttpClient();

	public void onResume() {
		super.onResume();
	}

	// Works only after setContentView, because it looks up act_news in the current layout.
	public void setBackground() {
		((LinearLayout) findViewById(R.id.act_news))
				.setBackgroundResource(R.drawable.bg_app);
	}
    // Tap-detection state is held on the activity, so every row's listener reads and writes the
    // same coordinates and start time.
    private float x1;
    private float x2,dx;
    private float y1,y2,dy;
    private long startClickTime;
    private final int MAX_CLICK_DURATION = 400;
    private final int MAX_CLICK_DISTANCE = 5;




    // The constructor stores its arrays in the enclosing activity's fields, so the adapter built
    // last decides what every row shows.
    class LazyAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater=null;
        public ImageLoader imageLoader;

        public LazyAdapter(Activity a, String[] immagini2, String[] titoli2, String[] testi2, int[] id, int[] newNews) {
            activity = a;
            immagini = immagini2;
            titoli = titoli2;
            testi = testi2;
            ActNews.this.id = id;
            nuova = newNews;
            for (int x=0; x < nuova.length; x++){
                Log.e("notifyyyyyyyyyyyyyyyy",""+nuova[x]);
            }
            inflater = (LayoutInflater)activity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader=new ImageLoader(activity.getApplicationContext());
        }

        /**
         * The count comes from the image array; the other arrays are the same length because
         * onSuccess sizes them all to the response.
         */
        public int getCount() {
            return immagini.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

                // A row view is inflated only when no recycled view is offered; a recycled row
                // keeps its old image until the new download is posted.
                View vi = convertView;
                if (vi == null)
                    vi = inflater.inflate(R.layout.row_listview_item, null);

                TextView text = (TextView) vi.findViewById(R.id.text);
                TextView title = (TextView) vi.findViewById(R.id.title);

                ImageView image = (ImageView) vi.findViewById(R.id.image);
                ImageView newNewsIcon = (ImageView) vi.findViewById(R.id.newNews);
                title.setText(titoli[position]);
                text.setText(testi[position]);
            newNewsIcon.setVisibility(View.GONE);
                Log.i("hiuasiuashdfdfhishisfdu", "sdbiubdasasdfbjbsda " + immagini[position]);
            // Each bind starts its own download thread; any failure is only printed and leaves the
            // current image in place. The tag tells a late download of a recycled row's old position.
            image.setTag(position);
            new Thread(
                    new Runnable(){
                        @Override
                        public void run() {
                            try {
                            // The download runs on the worker thread, since Android does not allow
                            // network access on the main thread.
                            Bitmap b = ImageDownloader.getBitmapFromURL(immagini[position]);
                            final BitmapDrawable d =new BitmapDrawable(getResources(), b);
                            // views may only be touched on the UI thread
                            image.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (image.getTag().equals(position))
                                        image.setImageDrawable(d);
                                }
                            });


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
						}
                    }
            ).start();

                vi.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_DOWN records the time and position, and ACTION_UP compares
                        // against them to tell a tap from a scroll or a long press.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                startClickTime = Calendar.getInstance().getTimeInMillis();
                                x1 = event.getX();
                                y1 = event.getY();
                                break;
                            }
                            case MotionEvent.ACTION_UP: {
                                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                                x2 = event.getX();
                                y2 = event.getY();
                                dx = x2 - x1;
                                dy = y2 - y1;
                                // A tap needs under 400 ms and under 5 px of movement on each
                                // axis. Down at (100,200) and up at (103,198) after 250 ms gives
                                // dx=3 and dy=-2, so the detail opens; up at (100,260) gives
                                // dy=60, so the gesture is not treated as a tap.
                                if (clickDuration < MAX_CLICK_DURATION && Math.abs(dx) < MAX_CLICK_DISTANCE && Math.abs(dy) < MAX_CLICK_DISTANCE) {
                                    Intent intent = new Intent(v.getContext(), ActNewsDettaglio.class);
                                    Bundle bb = new Bundle();
                                    // The detail screen reads this extra as "id_news" to pick
                                    // which news to request.
                                    bb.putInt("id_news", id[position]);
                                    intent.putExtras(bb);
                                    mContext.startActivity(intent);
                                    return false;
                                }
                                break;
                            }
                        }
                        // Every event other than a detected tap is reported as consumed.
                        return true;
                    }
                });


            return vi;
        }
    }

}
