/*
 * Shows the installed version name and, when the check icon is tapped, asks the server for the
 * shipper app's latest version and passes the parsed reply to UpdateManager. The label is filled
 * once in initData from PackageManager, and the check is an HTTP GET parsed into UpdateParserBean.
 */
package com.lornera.wuliubao.view.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.control.manager.UpdateManager;
import com.lornera.wuliubao.domain.UpdateParserBean;

public class CheckUpdateActivity extends BaseActivity {
	
	private TextView tv_version;
	private ImageView check_update;

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.check_update:
			
			// A tap always checks with inSilence false, so the "already the latest version" toast
			// can appear.
			checkUpdateVersion(false);
			
			break;

		default:
			break;
		}
		
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_check_update);
		check_update = (ImageView) findViewById(R.id.check_update);
		tv_version=(TextView) findViewById(R.id.tv_version);
		check_update.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("检查更新");
		try {
			PackageManager manager;
			PackageInfo info;
			manager = this.getPackageManager();
			// getPackageInfo can throw NameNotFoundException. The catch only prints it, leaving
			// the label at its layout text.
			info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			tv_version.setText("当前版本  V "+version);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 检查并更新新版本
	 */
	@SuppressWarnings("unchecked")
	private void checkUpdateVersion(final boolean inSilence) {
		RequestBean requestBean = new RequestBean();
		requestBean.setContext(this);
		requestBean.setRequestUrl("version/shipperApp");
		requestBean.setNeedEncrypting(false);
		requestBean.setHttpType(1);
		requestBean.setParseClass(UpdateParserBean.class);
		// inSilence is passed both to the request call and, on success, to
		// UpdateManager.checkUpdate.
		serverDataManager.getDataFromServerHttpGet(requestBean,
				new DataCallback<UpdateParserBean>() {

					@Override
					public void processData(int code, UpdateParserBean object,
							String error) {
						try {
							// Any code other than 200 produces no message. A null parsed object
							// with 200 is treated as already up to date.
							if (code == 200) {
								if (object != null) {
									new UpdateManager(CheckUpdateActivity.this,
											object).checkUpdate(inSilence
											);
								} else {
									if (!inSilence)
										Toast.makeText(CheckUpdateActivity.this,
												"当前已经是最新版本", Toast.LENGTH_SHORT)
												.show();
								}

							}

						} catch (Exception e) {
							LogTool.e(TAG, e);
						}

					}
				}, inSilence);
	}

}
