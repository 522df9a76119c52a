/*
 * Shows a swipeable series of full-screen guide images. When the user reaches the last one, an
 * enter button appears that opens either the main screen or the login screen, depending on the
 * loginFlag extra. initData records the current version code as shown, links page changes to the
 * button's visibility and sets the state for the first page.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lornera.elementlib.common.ElementUtil;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.Utility;

/**
 * 新版本第一次启动时的引导页。看完后进入主界面（loginFlag 为 0）或登录界面（loginFlag 为 1）
 */
public class GuideActivity extends BaseActivity {
	/**
	 * The array length sets the page count and which index counts as last.
	 */
	private static final int[] GUIDE_IMAGES = { R.drawable.icon_guide_1, R.drawable.icon_guide_2,
			R.drawable.icon_guide_3 };

	private ViewPager vPager;
	private Button enterBtn;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_guide_page);
		vPager = (ViewPager) findViewById(R.id.vPager);
		enterBtn = (Button) findViewById(R.id.enter_btn);
		enterBtn.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// 记录当前版本已展示过引导页，SplashActivity 据此不再进入本页
		Utility.saveIntToLightDB(this, ComParams.SP_MAIN_LAST_GUIDE_CODE,
				ElementUtil.getCurrentVersionCode(this));

		// Uses vPager and enterBtn, so initView must have run before this.
		vPager.setAdapter(new GuidePagerAdapter());
		vPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showEnterBtn(position);
			}
		});
		// onPageSelected is not called for the page shown at start, so the first page's state is
		// set here; with a single image the button would show at once.
		showEnterBtn(0);
	}

	/** 只在最后一页显示“进入”按钮 */
	private void showEnterBtn(int position) {
		// With three images, only position 2 shows the button.
		enterBtn.setVisibility(position == GUIDE_IMAGES.length - 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enter_btn:
			// A missing extra reads as 0 and opens the main screen.
			if (getIntent().getIntExtra(SplashActivity.loginFlag, 0) == 1) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				startActivity(new Intent(this, MainActivity.class));
			}
			back();
			break;
		default:
			break;
		}
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return GUIDE_IMAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflates without attaching, adds the page to the container itself and returns it as
			// the key. isViewFromObject matches that key by identity, and destroyItem removes the
			// same view.
			View page = LayoutInflater.from(GuideActivity.this).inflate(
					R.layout.activity_guide_item, container, false);
			ImageView img = (ImageView) page.findViewById(R.id.new_guide_img);
			img.setImageResource(GUIDE_IMAGES[position]);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
