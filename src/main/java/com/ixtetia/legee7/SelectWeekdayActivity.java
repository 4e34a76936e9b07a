/*
 * Edits a weekday bitmask copied from m_app.nWeekday. List row 0 is a single option stored as bit
 * 7 alone, and rows 1 to 7 toggle bits 0 to 6. Edits stay in the local nWeekday until OK writes
 * them back; Cancel finishes without writing. Row taps and taps on a row's check image both go
 * through selectChange, which refreshes the adapter so getView redraws each check from the mask.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class SelectWeekdayActivity extends EltadorAppCompatActivity {
    ListView weekdayNameListView;
    private WeekdayNameAdapter weekdayNameedapter;
    ArrayList<String> weekdayNameList = new ArrayList<String>();
    int nWeekday;

    ImageView btnCancel;
    ImageView btnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_weekday);
        // Row 0 uses key A5-200T09, and rows 1 to 7 use keys built from i+2, that is A5-200T02
        // through A5-200T08.
        createWeekdayArray();
        nWeekday = m_app.nWeekday;

        initView();
        initEvent();
        initLanguage();
    }

    public void createWeekdayArray() {
        weekdayNameList.add(m_app.getString("A5-200T09"));
        for (int i = 0; i < 7; i++) {
            weekdayNameList.add(m_app.getString(String.format(Locale.ENGLISH, "A5-200T0%d", i + 2)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void initLanguage(){
        toolbar_title.setText(m_app.getString("A5-202T01"));
    }

    public void initView() {
        weekdayNameListView = (ListView) findViewById(R.id.weekday_list_view);
        weekdayNameedapter = new WeekdayNameAdapter(this);
        weekdayNameListView.setAdapter(weekdayNameedapter);

        // Looked up directly because initToolbarView is not called in this activity, and
        // initLanguage depends on this field.
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        btnCancel = (ImageView) findViewById(R.id.btncancel);
        btnOK = (ImageView) findViewById(R.id.btnok);
    }

    private void initEvent() {
        weekdayNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectChange(position);
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                m_app.nWeekday = nWeekday;
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
    }

    public void updateNameListView() {
        weekdayNameedapter.notifyDataSetChanged();
    }

    /**
     * Row 0 sets the mask to exactly 0x80, dropping every day bit. Any other row first turns 0x80
     * into 0, then flips bit nIndex-1, and a flip that would leave 0 is undone, so one day always
     * stays chosen. Example: mask 0x05, tapping row 3 flips bit 2 to give 0x01; tapping row 1
     * would then give 0, so it reverts to 0x01.
     */
    public void selectChange(int nIndex) {
        if (nIndex == 0) {
            if (nWeekday != (0x01 << 7)) {
                nWeekday = (0x01 << 7);
            }
        } else {
            if (nWeekday == (0x01 << 7)) {
                nWeekday = 0;
            }
            int nOldWeekday = nWeekday;
            if ((nWeekday & (0x01 << (nIndex - 1))) != 0) {
                nWeekday = nWeekday ^ (0x01 << (nIndex - 1));
            } else {
                nWeekday = nWeekday | (0x01 << (nIndex - 1));
            }
            if (nWeekday == 0) {
                nWeekday = nOldWeekday;
            }
        }
        updateNameListView();
    }

    /**
     * Returns false for every key without calling super, so this override handles no key itself.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * 星期名稱 Adapter
     */
    public class WeekdayNameAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private SelectWeekdayActivity mContext;

        public WeekdayNameAdapter(Context context) {

            mInflater = LayoutInflater.from(context);
            mContext = (SelectWeekdayActivity) context;
        }

        /**
         * Reuses the row view and its Holder; the check image's touch listener reads the Holder
         * index at touch time, so a recycled row reports the position it currently shows.
         */
        @Override
        public View getView(int nIndex, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectWeekdayActivity.this)
                        .inflate(R.layout.weekday_list_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            TextView tvItemName = (TextView) convertView
                    .findViewById(R.id.item_name);
            ImageView itemImage = (ImageView) convertView
                    .findViewById(R.id.ivCheck);

            holder.nIndex = nIndex;
            holder.getTextView().setText(weekdayNameList.get(nIndex));

            // Row 0 is checked only when the mask is exactly 0x80; a day row tests only its own
            // bit.
            if (nIndex == 0) {
                if (nWeekday == (0x01 << 7))
                    itemImage.setImageResource(R.drawable.login_checkbox_selected);
                else
                    itemImage.setImageResource(R.drawable.check_box);
            } else {
                if ((nWeekday & (0x01 << (nIndex - 1))) != 0)
                    itemImage.setImageResource(R.drawable.login_checkbox_selected);
                else
                    itemImage.setImageResource(R.drawable.check_box);
            }

            itemImage.setTag(holder);

            itemImage.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true claims the whole gesture, so the later ACTION_UP reaches this
                    // listener, and the toggle runs once, on release.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Holder tmpHolder = (Holder) v.getTag();
                        mContext.selectChange(tmpHolder.nIndex);
                    }
                    return true;
                }
            });
            return convertView;
        }

        @Override
        public int getCount() {
            return weekdayNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return weekdayNameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Caches the row's title view, found on the first getTextView call, and the row index that
         * getView rewrites on every bind.
         */
        class Holder {
            int nIndex;
            TextView textView;
            View view;

            public Holder(View view) {
                this.view = view;
            }

            public TextView getTextView() {
                if (null == textView) {
                    textView = (TextView) view.findViewById(R.id.item_name);
                }
                return textView;
            }
        }
    }
}
