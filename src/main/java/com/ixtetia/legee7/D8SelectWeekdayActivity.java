/*
 * Lets the user pick a weekday setting from an eight-row list. Row 0 is an exclusive entry stored
 * as 0x80, and rows 1–7 toggle bits 0–6 of a mask. The screen copies m_app.nWeekday into nWeekday,
 * and both row clicks and checkbox touches edit it through selectChange. Each change then has the
 * adapter redraw the checkmarks from nWeekday. OK writes the value back to m_app, while Cancel
 * closes without storing it.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class D8SelectWeekdayActivity extends EltadorAppCompatActivity {


    ListView weekdayNameListView;
    ArrayList<String> weekdayNameList = new ArrayList<>();
    /**
     * Working copy of the selection: 0x80 when row 0 is chosen, otherwise a mask where bit (row -
     * 1) marks a chosen day row. selectChange never leaves it at 0.
     */
    int nWeekday ;
    LinearLayout btnCancel;
    LinearLayout btnOK;
    private WeekdayNameAdapter weekdayNameedapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d8_select_weekday);

        // Labels are filled before initView attaches the adapter, because getCount and getView
        // read weekdayNameList.
        createWeekdayArray();

        // m_app.nWeekday stays unchanged until OK is pressed; all edits touch only this copy.
        nWeekday = m_app.nWeekday;
        initView();
        initEvent();
        initLanguage();
    }
    public void createWeekdayArray()
    {
        // Row 0's label is added first so list index 0 lines up with the special case in
        // selectChange and getView.
        weekdayNameList.add(m_app.getString("A5-200T09"));
        // Rows 1–7 use keys A5-200T02 through A5-200T08. Locale.ENGLISH keeps the formatted digit
        // ASCII whatever the device locale.
        for (int i = 0; i < 7; i++) {
            weekdayNameList.add(m_app.getString(String.format(Locale.ENGLISH, "A5-200T0%d", i + 2)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    protected void initLanguage() {

        toolbar_title.setText(m_app.getString("A5-202T01"));

    }
    public void initView() {
        weekdayNameListView = (ListView) findViewById(R.id.weekday_list_view);

        weekdayNameedapter = new WeekdayNameAdapter(this);

        weekdayNameListView.setAdapter(weekdayNameedapter);

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        initOkCancel(getWindow());
        btnCancel = (LinearLayout)findViewById(R.id.llNo);
        btnOK = (LinearLayout) findViewById(R.id.llSure);
    }


    private void initEvent() {
        weekdayNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectChange(position);
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only place the edited selection is committed to the shared app
                // state.
                m_app.nWeekday = nWeekday;
                finish();
            }
        });
        btnCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    public void updateNameListView() {
        weekdayNameedapter.notifyDataSetChanged();

    }

    /**
     * Example: from 0x80, tapping row 3 resets to 0 and sets bit 2, giving 0x04. Tapping row 3
     * again would give 0, so 0x04 is kept. Tapping row 0 always yields 0x80.
     */
    public void selectChange(int position)
    {
        if (position == 0) {
            if( nWeekday != 0x80)
                nWeekday = 0x80;
        }
        else {
            int nTmpWeekday;
            // Leaving the row-0 state clears 0x80 first, so bit 7 never mixes with day bits.
            if( nWeekday == 0x80)
                nWeekday = 0;
            nTmpWeekday = nWeekday;
            if( (nTmpWeekday & (1<<(position - 1)))!= 0)
                nTmpWeekday = nTmpWeekday & (~(1<<(position - 1)));
            else
                nTmpWeekday = nTmpWeekday | (1<<(position - 1));
            // keep the previous selection when the last day would be cleared
            if (nTmpWeekday != 0)
                nWeekday = nTmpWeekday;
        }

        // Refreshes every row, since choosing row 0 or a day row can change the checkmarks of the
        // others.
        updateNameListView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            return false;
        }
        return false;
    }
    /**
     * Reads the outer activity's weekdayNameList and nWeekday directly, so notifyDataSetChanged is
     * enough to show a new selection.
     */
    public class WeekdayNameAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private D8SelectWeekdayActivity mContext;

        public WeekdayNameAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // The cast means the adapter only works when given this activity as context; any other
            // Context throws ClassCastException.
            mContext = (D8SelectWeekdayActivity)context;
        }

        @Override
        public int getCount() {
            return weekdayNameList.size();
        }

        @Override
        public Object getItem(int i) {
            return weekdayNameList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int nIndex, View view, ViewGroup viewGroup) {
            Holder holder;
            // New rows get a Holder stored as the view tag, and recycled rows reuse it.
            if (view == null) {
                view = LayoutInflater.from(D8SelectWeekdayActivity.this).inflate(R.layout.weekday_list_item, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            TextView tvWeekday = (TextView) view.findViewById(R.id.item_name);
            tvWeekday.setTextColor( getResources().getColor(R.color.d8t3) );
            ImageView checkImage = (ImageView) view.findViewById(R.id.ivCheck);


            // The index is rewritten on every bind because a recycled view may have shown another
            // row; the touch listener relies on it.
            holder.nIndex = nIndex;
            holder.getTextView().setText(weekdayNameList.get(nIndex));
            // Row 0 is checked only for exactly 0x80, and row n only when bit n-1 is set.
            if (nIndex == 0) {
                if (nWeekday == 0x80)
                    checkImage.setImageResource(R.drawable.checkbox_ok);
                else
                    checkImage.setImageResource(R.drawable.checkbox_none);
            } else {
                if ((nWeekday & (1<<(nIndex - 1))) != 0)
                    checkImage.setImageResource(R.drawable.checkbox_ok);
                else
                    checkImage.setImageResource(R.drawable.checkbox_none);
            }

            // The Holder is tagged onto the check image so the touch listener reads the row index
            // current at touch time.
            checkImage.setTag(holder);
            checkImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acting only on ACTION_UP gives one toggle per tap. Returning true consumes
                    // every touch on the image, so the list's item click does not also fire there.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Holder tagHolderAlias = (Holder)v.getTag();
                        mContext.selectChange(tagHolderAlias.nIndex);
                    }


                    return true;
                }
            });
            return view;
        }

        /**
         * Caches the row's TextView lazily so findViewById runs once per inflated row.
         */
        class Holder {
            View view;
            TextView textView;

            int nIndex;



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
