/*
 * Shows four images as swipeable pages with a row of four dots and a hint line under them, and
 * tracks the current page in nPage. A swipe on the scroll view moves one page left or right
 * through clacPage, and a tap on a dot jumps straight to that page through updatePage. Both paths
 * scroll to nPage * nScreenWidth and end in upadteHitMessage, which recolours the dots and sets
 * the hint text for the page. The scroll offsets are correct only because initView sets every
 * image to exactly nScreenWidth pixels wide.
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

public class CheckPageViewActivity extends EltadorAppCompatActivity {

    ImageView image1,image2, image3, image4;
    ImageView dot1, dot2, dot3, dot4;
    HorizontalScrollView scrollView;
    TextView tvHit;

    final int nMaxPage = 3;
    final int nMinPage = 0;
    int nScreenWidth = 0;

    int nPage = 0;

	PointF mTouchPoint = new PointF();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_page_view);
        // initView must run before initEvent and initLanguage, because they use the toolbar, the
        // dots and toolbar_title that it binds.
        initView();
        initEvent();
        initLanguage();
        upadteHitMessage();
    }

    private void initLanguage() {
    	toolbar_title.setText(m_app.getString("A400C01"));
	}

	private void initView() {
		// 初始化页面
    	toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//隐藏原本的标题
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar_title = (TextView) findViewById(R.id.toolbar_title);

		// 初始化图片
    	image1 = (ImageView) findViewById(R.id.image1);
    	image2 = (ImageView) findViewById(R.id.image2);
    	image3 = (ImageView) findViewById(R.id.image3);
    	image4 = (ImageView) findViewById(R.id.image4);

    	dot1 = (ImageView) findViewById(R.id.dot1);
    	dot2 = (ImageView) findViewById(R.id.dot2);
    	dot3 = (ImageView) findViewById(R.id.dot3);
    	dot4 = (ImageView) findViewById(R.id.dot4);

    	tvHit = (TextView) findViewById(R.id.tvHit);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int nTotalHeight = dm.heightPixels;
		int nTotalWidth = dm.widthPixels;
		nScreenWidth = nTotalWidth;
		// Converts pixels to dp using integer division, so any fraction is dropped.
		int nTotalDP = nTotalHeight * 160 / dm.densityDpi;
		int nTotalWidthDP = nTotalWidth * 160 / dm.densityDpi;

		Log.d("EltadorAppCompatActivity","width="+nTotalWidth+",height="+nTotalHeight+" nTotalDP="+nTotalDP+"nTotalWidthDP="+nTotalWidthDP);
		int nPageHeightScale = nTotalHeight * 160/570;
		int nPageWidthScale = nTotalWidth * 160/330;
		// 每页图片宽度为屏幕宽度减去 60dp
		int nImageWidth = (nTotalWidthDP-60)*dm.densityDpi/160;
		// nScreenWidth ends up holding the image width, which is one page's scroll step. For
		// example, a screen 1080 px wide at 480 dpi is 360 dp wide, so each image is (360 - 60) *
		// 480 / 160 = 900 px, and page 2 scrolls to 1800.
		nScreenWidth = nImageWidth;
		image1.getLayoutParams().width = nImageWidth;
    	image1.requestLayout();
    	image2.getLayoutParams().width = nImageWidth;
    	image2.requestLayout();
    	image3.getLayoutParams().width = nImageWidth;
    	image3.requestLayout();
    	image4.getLayoutParams().width = nImageWidth;
    	image4.requestLayout();

        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// ACTION_DOWN returns false so the scroll view still receives the press.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							mTouchPoint.x = event.getX();
							mTouchPoint.y = event.getY();
							return false;
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							// A negative delta means the finger moved left, which advances a page.
							// A delta of exactly zero falls into the else branch and steps back
							// one page.
							float dP = event.getX() - mTouchPoint.x;
							clacPage(dP);
							scrollView.smoothScrollTo(nPage * nScreenWidth, 0);
							return false;
						}
						// All other actions, such as moves, return true and are consumed, so the
						// view does not drag with the finger. Only smoothScrollTo moves it.
						return true;
					}
				}
		);

	}

	/**
	 * Moves nPage one step and clamps it to the range 0 to 3. For example, a left swipe on page 3
	 * gives 4, which is clamped back to 3.
	 */
	public void clacPage(float dP)
	{
		if(dP < 0){
			nPage ++;
		}else{
			nPage --;
		}
		if(nPage > nMaxPage)
		{
			nPage = nMaxPage;
		} else if(nPage < nMinPage)
		{
			nPage = nMinPage;
		}
		upadteHitMessage();
	}

	// 更新当前的页面
	public void updatePage( int nIndex)
	{
		// nIndex is not range-checked here. The dot listeners only pass 0 to 3.
		nPage = nIndex;
		scrollView.smoothScrollTo(nPage * nScreenWidth, 0);
		upadteHitMessage();
	}

	/**
	 * Refreshes the dots first and then looks up the hint string for nPage. Page 3 joins two
	 * strings with "/". For any other value outside 0 to 3, strCheckPage stays null and the text
	 * is left unchanged.
	 */
	public void upadteHitMessage()
	{
		updateDotPage();
		String strCheckPage = null;
		switch (nPage)
		{
			case 0:
				strCheckPage = "A6-102T03";
				break;
			case 1:
				strCheckPage = "A6-102T04";
				break;
			case 2:
				strCheckPage = "A6-102T05";
				break;
			case 3:
				strCheckPage = "A6-100A13";
				String strHit = m_app.getString(strCheckPage)
						+ "/" + m_app.getString("A6-100A14");
				tvHit.setText( strHit );
				return;
		}
		if(strCheckPage != null)
			tvHit.setText(m_app.getString(strCheckPage));
	}

	public void updateDotPage()
	{
		// Every dot is reset to gray first, so the previously selected dot does not stay blue.
		dot1.setImageResource(R.drawable.gray);
		dot2.setImageResource(R.drawable.gray);
		dot3.setImageResource(R.drawable.gray);
		dot4.setImageResource(R.drawable.gray);

		switch (nPage)
		{
			case 0:
				dot1.setImageResource(R.drawable.blue);
				break;
			case 1:
				dot2.setImageResource(R.drawable.blue);
				break;
			case 2:
				dot3.setImageResource(R.drawable.blue);
				break;
			case 3:
				dot4.setImageResource(R.drawable.blue);
				break;
		}
	}

	private void initEvent() {
		// 页面回退
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckPageViewActivity.this.finish();
			}
		});

		dot1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updatePage(0);
			}
		});
		dot2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updatePage(1);
			}
		});
		dot3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updatePage(2);
			}
		});
		dot4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updatePage(3);
			}
		});
	}
}
