/*
 * Lists the regions loaded by the application, marks the chosen one and moves on to the service
 * agreement screen. The selection is kept in the application's nCurrentRegionIndex, not in the
 * activity: a tap stores the row position there and redraws the list, and the adapter highlights
 * whichever row matches it. The next button saves that choice on a worker thread and starts
 * ServiceAgreementActivity from it. On resume the screen closes itself when the application
 * signals an exit or a return to main.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixtetia.legee7.draw.PublicDef;

import java.util.ArrayList;

public class RegionSelectActivity extends EltadorAppCompatActivity {
    /**
     * Read once when the class loads; when false, getView renames one entry for display.
     */
    public static final Boolean bGooglePlay = PublicDef.getInstance().isGooglePlay();

    private RegionNameAdapter regionNameedapter;

    ArrayList<String> regionNameList = null;

    Toolbar toolbar;
    ListView regionNameListView;
    LinearLayout btnNext;
    EltadorApplication m_app;
    TextView toolbar_title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_select);
        m_app = (EltadorApplication)getApplication();
        m_app.setContent(this);
        m_app.readRegionData(this);
        regionNameList = m_app.getRegionNameByExt("");

        // The adapter shows this display-name list, and it must be set before initView because
        // getCount reads it; its positions are what the tap handler stores.
        regionNameList = m_app.getRegionDisplayNameByExt();

        initView();

        initEvent();
        initLanguage();
    }

    protected void initLanguage(){

        toolbar_title.setText(m_app.getString("A000T02"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen, but false is returned for every key, so no key event is reported
        // as handled.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            finish();
        }
        return false;
    }

    public void initView(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        regionNameListView = (ListView) findViewById(R.id.list_view_region);
        regionNameedapter = new RegionNameAdapter(this);
        regionNameListView.setAdapter(regionNameedapter);
        btnNext=(LinearLayout)findViewById(R.id.llSure);
        toolbar_title=(TextView)findViewById(R.id.toolbar_title);
        initOk(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Flags on the shared application object let other screens close this one when it comes
        // back to the front.
        if(m_app.bExitApp || m_app.bGotoMain){
            finish();
        }
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        regionNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redrawing all rows is enough, since getView compares each position with this
                // index.
                m_app.nCurrentRegionIndex = position;
                updateNameListView();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveRegionSelect runs off the UI thread, and the next screen starts from that
                // thread only after it returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        m_app.saveRegionSelect();
                        Intent it = new Intent(RegionSelectActivity.this, ServiceAgreementActivity.class);
                        startActivity(it);
                    }
                }).start();
            }
        });
    }

    public void updateNameListView(){
        regionNameedapter.notifyDataSetChanged();;
    }

    public class RegionNameAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private RegionSelectActivity mContext;

        public RegionNameAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
            mContext = (RegionSelectActivity)c;
        }

        @Override
        public int getCount() {
            return regionNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return regionNameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handler relies on position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(RegionSelectActivity.this).inflate(R.layout.string_list_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            TextView nameTextView = (TextView) convertView.findViewById(R.id.item_name);
            ImageView ivCheck = (ImageView) convertView.findViewById(R.id.ivCheck);
            // Both branches set text colour and background, so a reused row never keeps an old
            // highlight: selected is blue on light grey, others black on white.
            if(m_app.nCurrentRegionIndex==position){
                nameTextView.setTextColor(getResources().getColor(R.color.text_blue));
                convertView.setBackgroundColor(0xffeeeeee);
            }else{
                nameTextView.setTextColor(getResources().getColor(R.color.black));
                convertView.setBackgroundColor(0xffffffff);
            }

            String str = regionNameList.get(position);
            // Changes only the shown text; regionNameList keeps its original entry.
            if(!(bGooglePlay)){
                if(str.compareToIgnoreCase("台灣")==0){
                    str = "中国台灣";
                }
            }

            holder.getTextView().setText(str );

            return convertView;
        }

        class Holder {
            View view;
            TextView textView;

            public Holder(View view) {
                this.view = view;
            }

            public TextView getTextView() {
                if (textView == null) {
                    textView = (TextView) view.findViewById(R.id.item_name);
                }
                return textView;
            }
        }
    }

}
