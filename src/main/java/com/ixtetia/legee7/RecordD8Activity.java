/*
 * Shows the map image of one stored cleaning record with the activity_record_d8 layout and offers
 * to share it. The record id comes in as a long extra, RecordDB gives the file location, and the
 * bitmap is decoded from that file. Online and offline callbacks change bPhoneOnline and post
 * UPDATE_UI. updateUIByDevice then turns the share button on or off on the handler's thread.
 */
package com.ixtetia.legee7;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;

public class RecordD8Activity extends EltadorAppCompatActivity {

    TextView toolbar_title;
    RecordDB recordDB;
    ImageView mapView;

    String path;

    ImageView btnShare;
    TextView  tx_share;

    private enum handler_key {
        UPDATE_UI
    }
    Handler handler = new Handler(){
        public void handleMessage(final Message msgs) {
            super.handleMessage(msgs);
            // msgs.what is an ordinal of handler_key; the only value sent is UPDATE_UI.ordinal().
            handler_key key = handler_key.values()[msgs.what];
            switch (key) {
                case UPDATE_UI:
                    updateUIByDevice();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // With saved state, doRestart takes over and none of the views below are set up.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_record_d8);

            // Requires extras on the Intent; a missing "id" key yields record id 0.
            final Bundle extras=getIntent().getExtras();
            final long recordId=extras.getLong("id");
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            toolbar_title = (TextView) findViewById(R.id.toolbar_title);
            toolbar_title.setText(m_app.getString("A5-100C01"));
            recordDB = new RecordDB(this);
            mapView = (ImageView) findViewById(R.id.im_cleaning);

            tx_share = (TextView)findViewById(R.id.tx_share);
            tx_share.setText(m_app.getString("A5-1-100T05"));

            btnShare = (ImageView) findViewById(R.id.btnshare);
            btnShare.setOnClickListener(new ShareSingleImage());


            // A null record makes getLOCATION throw inside the try, so path stays null and the
            // share button returns early. A file that no longer exists still sets path but shows
            // no image.
            CleanRecord cleanRecord=recordDB.getData(recordDB,recordId);
            try {
                File mapFile = new File(cleanRecord.getLOCATION());
                path = cleanRecord.getLOCATION();
                if (mapFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(mapFile.getAbsolutePath());
                    mapView.setImageBitmap(myBitmap);
                }
            } catch (Exception e) {
                Log.d("RecordActivitu", e.toString());
            }
            // Sets the share button from the inherited bPhoneOnline before any callback changes
            // it.
            updateUIByDevice();
        }
    }

    /**
     * Builds an ACTION_SEND intent carrying the map file and opens a chooser.
     */
    public class ShareSingleImage implements View.OnClickListener{
        @Override
        public void onClick(View v) {

            if (path == null) {
                return;
            }
            Uri uri = Uri.fromFile(new File(path));
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N &&
                    uri!=null && uri.toString().startsWith("file:///")){
                uri = FileProvider.getUriForFile(
                        RecordD8Activity.this.getApplicationContext(),
                        "com.ixtetia.legee7.FileProvider",
                        new File(uri.getPath()));
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "Eltador");
            intent.putExtra(Intent.EXTRA_STREAM,uri);
            intent.setType("image/png"); //image data type
            // Grants the chosen app read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "send"));
        }
    }


    /**
     * Only a real change of state posts an update, and it is marshalled through the handler.
     */
    @Override
    public void phoneOnline() {
        if(bPhoneOnline){
            return;
        }
        bPhoneOnline = true;
        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
    }

    @Override
    public void phoneOffline() {
        if(!bPhoneOnline){
            return;
        }
        bPhoneOnline = false;
        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
    }

    /**
     * Enabled state, icon and text color are switched together from bPhoneOnline.
     */
    protected void updateUIByDevice(){
        if(bPhoneOnline){
            tx_share.setTextColor(getResources().getColor(R.color.fontcolor));
            btnShare.setImageResource(R.drawable.history_icon_share_n);
        }else{
            tx_share.setTextColor(getResources().getColor(R.color.disabledFontcolor));
            btnShare.setImageResource(R.drawable.history_icon_share_d);
        }
        btnShare.setEnabled(bPhoneOnline);
    }


}
