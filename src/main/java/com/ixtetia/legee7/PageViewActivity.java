/*
 * Shows a four-page horizontal guide in a HorizontalScrollView. Each image is sized to the screen
 * width minus 60dp, so page k begins at scroll offset k*nScreenWidth. A swipe longer than 30
 * pixels or a tap on a dot changes nPage. upadteHitMessage then refreshes the dot highlight and
 * the hint text to match. nPage is the single state that ties the scroll position, the dots and
 * the hint together.
 */
package com.ixtetia.legee7;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class PageViewActivity extends EltadorAppCompatActivity{

    /**
     * Pages run 0..3, matching the four images, four dots and four hint keys.
     */
    final int nMaxPage = 3;
    final int nMinPage = 0;
    /**
     * Per-page width in pixels, used both to size the images and to compute scroll offsets.
     */
    int nScreenWidth = 0;
    int nPage = 0;

    HorizontalScrollView scrollView;
    ImageView image1;
    ImageView image2;
    ImageView image3;
    ImageView image4;
    ImageView dot1;
    ImageView dot2;
    ImageView dot3;
    ImageView dot4;

    TextView tvHit;

    /**
     * upadteHitMessage runs last so the first screen shows page 0's dot and hint.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_view);

        initView();
        initEvent();
        initLanguage();
        upadteHitMessage();
    }

    private void initLanguage(){
        toolbar_title.setText(m_app.getString("A400C01"));
    }

    private void initView() {

        // The toolbar is found and installed here directly, then its title display is turned off
        // so toolbar_title shows the text.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        image1 = (ImageView)findViewById(R.id.image1);
        image2 = (ImageView)findViewById(R.id.image2);
        image3 = (ImageView)findViewById(R.id.image3);
        image4 = (ImageView)findViewById(R.id.image4);

        dot1 = (ImageView) findViewById(R.id.dot1);
        dot2 = (ImageView) findViewById(R.id.dot2);
        dot3 = (ImageView) findViewById(R.id.dot3);
        dot4 = (ImageView) findViewById(R.id.dot4);

        tvHit = (TextView) findViewById(R.id.tvHit);


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // Pixels to dp, e.g. 1080 pixels wide at 480 dpi gives 1080*160/480 = 360dp.
        int nTotalDP = height * 160 / dm.densityDpi;
        int nTotalWidthDP = width * 160 / dm.densityDpi;
        Log.d("EltadorAppCompatActivity","width="+width+",height="+height+" nTotalDP="+nTotalDP+"nTotalWidthDP="+nTotalWidthDP);

        int nRatio = height * 160 / 570;
        int nWRatio = width * 160 / 330;

        // screen width minus 60dp, converted back to pixels
        nScreenWidth = dm.densityDpi * (nTotalWidthDP - 60) / 160;
        // Continuing the example: (360-60)dp at 480 dpi is 480*300/160 = 900 pixels per image, so
        // page 2 starts at 1800.
        image1.getLayoutParams().width = nScreenWidth;
        image1.requestLayout();
        image2.getLayoutParams().width = nScreenWidth;
        image2.requestLayout();
        image3.getLayoutParams().width = nScreenWidth;
        image3.requestLayout();
        image4.getLayoutParams().width = nScreenWidth;
        image4.requestLayout();


        scrollView = (HorizontalScrollView)findViewById(R.id.scrollView);
        // The listener replaces free scrolling with page snapping.
        scrollView.setOnTouchListener(new memTouch());

    }



    /**
     * Holds where the finger went down; only x is compared when the finger lifts.
     */
    PointF mTouchPoint=new PointF();
    class memTouch implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false so the scroll view still receives the down event.
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                mTouchPoint.x=event.getX();
                mTouchPoint.y=event.getY();
                return false;

            }else if(event.getAction()==MotionEvent.ACTION_UP){
                // A negative value means the finger moved left, which clacPage turns into the next
                // page.
                float fMove = event.getX()-mTouchPoint.x;
                // Drags of 30 pixels or less leave nPage unchanged and trigger no smoothScrollTo.
                if(Math.abs(fMove) > 30){
                    clacPage(fMove);
                    scrollView.smoothScrollTo(nPage*nScreenWidth,0);

                }
                return false;

            }
            // consume other events so the view only moves page by page
            return true;
        }

    }

    /**
     * Moves one page, clamps to nMinPage..nMaxPage and refreshes dots and hint. For example, a
     * left swipe on page 3 gives 4, clamped back to 3. It does not scroll; the touch listener
     * scrolls after calling it.
     */
    public void clacPage(float direction){
        if(direction < 0){
            nPage++;

        }else{
            nPage--;
        }

        if(nPage > nMaxPage){
            nPage = nMaxPage;

        }else if(nPage < nMinPage){
            nPage = nMinPage;

        }

        upadteHitMessage();
    }

    /**
     * Jumps straight to a page with no clamping, so callers must pass 0..3; the dot listeners do.
     */
    public void updatePage(int nbPage){
        nPage = nbPage;
        scrollView.smoothScrollTo(nPage*nScreenWidth,0);
        upadteHitMessage();
    }

    /**
     * The dots are refreshed first; an nPage outside 0..3 leaves the hint text unchanged.
     */
    public void upadteHitMessage(){
        updateDotPage();
        String strHit = null;
        switch (nPage){
            case 0:strHit = "A6-102T03";break;
            case 1:strHit = "A6-102T04";break;
            case 2:strHit = "A6-102T05";break;
            case 3:strHit = "A6-102T06";break;

        }
        if(strHit != null){
            tvHit.setText(m_app.getString(strHit));
        }
    }

    /**
     * All dots go gray before one turns blue, so exactly one is highlighted for nPage 0..3.
     */
    public void updateDotPage(){
        dot1.setImageResource(R.drawable.gray);
        dot2.setImageResource(R.drawable.gray);
        dot3.setImageResource(R.drawable.gray);
        dot4.setImageResource(R.drawable.gray);

        switch (nPage){
            case 0:dot1.setImageResource(R.drawable.blue);break;
            case 1:dot2.setImageResource(R.drawable.blue);break;
            case 2:dot3.setImageResource(R.drawable.blue);break;
            case 3:dot4.setImageResource(R.drawable.blue);break;

        }

    }

    private void initEvent(){
        // The toolbar's navigation button closes the guide.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each dot jumps directly to its page, scrolling and updating the hint.
        dot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePage(0);
            }
        });

        dot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePage(1);
            }
        });

        dot3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePage(2);
            }
        });

        dot4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePage(3);
            }
        });

    }




}
