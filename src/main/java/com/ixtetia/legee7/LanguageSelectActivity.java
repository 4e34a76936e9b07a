/*
 * Lets the user pick a display language from a list and apply it. onCreate loads the language
 * names and the current index before building the views, so the adapter has data from its first
 * draw. The adapter and the activity share languageNameList and nSelectIndex. A tap changes only
 * the on-screen mark, and nothing is stored until the button is pressed, which closes the page
 * either way.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetia.legee7.publicfile.SharePreference;

import java.util.ArrayList;

/**
 * Language picker opened from SystemSettingActivity (with ShowOnly "1"). The rows are the string
 * table's languages, so a row's position is the language index that SharePreference stores. A tap
 * marks a row; the button saves it and reloads the language, which raises m_app.bLanguageChange,
 * so the pages below relabel themselves when they resume.
 */
public class LanguageSelectActivity extends EltadorAppCompatActivity {

    private LanguageNameAdapter languageNameAdapter;

    /**
     * Set once in onCreate, before initView creates the adapter; getCount and getView read it on
     * every redraw, so it must not be null by then.
     */
    ArrayList<String> languageNameList = null;
    /**
     * Starts at the current language so that row shows the check on open; each tap overwrites it,
     * and it is discarded if the page is left without pressing the button.
     */
    int nSelectIndex;

    ListView languageNameListView;
    LinearLayout btnSure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_select);

        languageNameList = m_app.getLanguageNameList();
        nSelectIndex = m_app.nCurrentLanguageIndex;

        // Must follow the two assignments above: the adapter built here reads the list and the
        // selected index.
        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A000T70"));
    }

    public void initView() {
        initToolbarView();
        languageNameListView = (ListView) findViewById(R.id.list_view_region);
        languageNameAdapter = new LanguageNameAdapter(this);
        languageNameListView.setAdapter(languageNameAdapter);
        btnSure = (LinearLayout) findViewById(R.id.llSure);
        initOk(getWindow());
    }

    private void initEvent() {
        initToolbarEvent();

        languageNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is the language index itself. notifyDataSetChanged redraws the
                // visible rows, so the old row loses its mark and the new one gains it.
                nSelectIndex = position;
                languageNameAdapter.notifyDataSetChanged();
            }
        });

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLanguageSelect();
                // Runs even when saveLanguageSelect returned early, so pressing the button on the
                // current language just closes the page.
                finish();
            }
        });
    }

    /**
     * Only a different language is saved; readLanguageSelect then loads it as MainActivity does
     * after a content download.
     */
    public void saveLanguageSelect() {
        if (nSelectIndex == m_app.nCurrentLanguageIndex) {
            return;
        }
        SharePreference.getInstance(this).setLanguage(nSelectIndex);
        m_app.readLanguageSelect(this);
        m_app.setLocale();
    }

    public class LanguageNameAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public LanguageNameAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return languageNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return languageNameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Using the position as the ID keeps the row ID equal to the language index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row skips inflation and keeps its old views, which is why every field
                // below is set again.
                convertView = mInflater.inflate(R.layout.string_list_item, null);
            }
            TextView nameTextView = (TextView) convertView.findViewById(R.id.item_name);
            // Both branches set colour, background and check: a recycled row keeps its last look.
            if (nSelectIndex == position) {
                nameTextView.setTextColor(getResources().getColor(R.color.text_blue));
                convertView.setBackgroundColor(0xffeeeeee);
                convertView.findViewById(R.id.ivCheck).setVisibility(View.VISIBLE);
            } else {
                nameTextView.setTextColor(getResources().getColor(R.color.black));
                convertView.setBackgroundColor(0xffffffff);
                convertView.findViewById(R.id.ivCheck).setVisibility(View.INVISIBLE);
            }
            // Set on every call, because a reused row still shows the name it was last given.
            nameTextView.setText(languageNameList.get(position));
            return convertView;
        }
    }
}
