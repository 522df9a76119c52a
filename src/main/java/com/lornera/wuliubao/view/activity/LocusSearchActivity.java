/*
 * Builds a time range for a waybill's track, asks the server for the points in it, and opens
 * TrackActivity when enough come back. Four tabs (today, yesterday, last hour, custom) are kept
 * mutually exclusive by the set* methods, and only the custom tab makes the start and end rows
 * clickable. Those rows open DatePickerPopWindow, which writes the chosen time into tv_starttime
 * or tv_endtime. On commit, onClick turns the selected tab into starttimeStr and endtimeStr, and
 * getDataFromCould sends them with the "waybillid" intent extra. onCreateDialog offers a chained
 * date-then-time dialog flow that fills the same text views.
 */
package com.lornera.wuliubao.view.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.domain.BaseParseBean;
import com.lornera.wuliubao.view.custom.CustomDialog;
import com.lornera.wuliubao.view.custom.DatePickerPopWindow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;

/**
 * 轨迹查询页面，选择时间范围
 * 
 */
public class LocusSearchActivity extends BaseActivity {
	private TextView tv_today, tv_yesterday, tv_hour, tv_zidingyi;
	private RelativeLayout lay_starttime, lay_endtime;
	private TextView tv_starttime, tv_endtime;
	private Button btn_commit;
	/**
	 * Date only; the today and yesterday ranges append a fixed clock time to it.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The shared format for starttimeStr, endtimeStr and the custom text views; every parse in
	 * this class uses it.
	 */
	private SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * The request format: local clock time written with a literal Z, so "… 13:30" becomes
	 * "…T13:30:00.000Z".
	 */
	private SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * A compact "now" string handed to DatePickerPopWindow as its starting value.
	 */
	private SimpleDateFormat format3 = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Built up by the dialog flow: onDateSet writes the date part, then onTimeSet appends the time
	 * part.
	 */
	StringBuffer dateStart = new StringBuffer("");
	StringBuffer dateEnd = new StringBuffer("");
	/**
	 * Counts onTimeSet calls since the last date pick, so that only the first one appends a time.
	 */
	int flag = 0;
	private CustomDialog customDialog;
	private String starttimeStr, endtimeStr;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_locus_search_page);
		tv_today = (TextView) findViewById(R.id.locus_today);
		tv_yesterday = (TextView) findViewById(R.id.locus_yesterday);
		tv_hour = (TextView) findViewById(R.id.locus_hour);
		tv_zidingyi = (TextView) findViewById(R.id.locus_zidingyi);
		lay_starttime = (RelativeLayout) findViewById(R.id.lay_starttime);
		lay_endtime = (RelativeLayout) findViewById(R.id.lay_endtime);
		tv_starttime = (TextView) findViewById(R.id.tv_starttime);
		tv_endtime = (TextView) findViewById(R.id.tv_endtime);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		customDialog = new CustomDialog(this);
		tv_today.setOnClickListener(this);
		tv_yesterday.setOnClickListener(this);
		tv_hour.setOnClickListener(this);
		tv_zidingyi.setOnClickListener(this);
		lay_starttime.setOnClickListener(this);
		lay_endtime.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
		// Today is the default tab, so committing without a choice queries from midnight to now.
		setToday();
	}
	/**
	 * setToday, setYesterday and setHour each select one tab and clear the others. They also grey
	 * the start and end rows and remove their click listeners, so the custom times can't be
	 * edited.
	 */
	private void setToday() {
		tv_today.setSelected(true);
		tv_yesterday.setSelected(false);
		tv_hour.setSelected(false);
		tv_zidingyi.setSelected(false);
		lay_starttime.setOnClickListener(null);
		lay_endtime.setOnClickListener(null);
		lay_starttime.setBackgroundColor(getResources().getColor(R.color.edt_unfocus_color));
		lay_endtime.setBackgroundColor(getResources().getColor(R.color.edt_unfocus_color));
	}
	
	private void setYesterday() {
		tv_today.setSelected(false);
		tv_yesterday.setSelected(true);
		tv_hour.setSelected(false);
		tv_zidingyi.setSelected(false);
		lay_starttime.setOnClickListener(null);
		lay_endtime.setOnClickListener(null);
		lay_starttime.setBackgroundColor(getResources().getColor(R.color.edt_unfocus_color));
		lay_endtime.setBackgroundColor(getResources().getColor(R.color.edt_unfocus_color));
	}
	
	private void setHour() {
		tv_today.setSelected(false);
		tv_yesterday.setSelected(false);
		tv_hour.setSelected(true);
		tv_zidingyi.setSelected(false);
		lay_starttime.setOnClickListener(null);
		lay_endtime.setOnClickListener(null);
		lay_starttime.setBackgroundColor(getResources().getColor(R.color.edt_unfocus_color));
		lay_endtime.setBackgroundColor(getResources().getColor(R.color.edt_unfocus_color));
	}
	
	private void setZidingyi() {
		tv_today.setSelected(false);
		tv_yesterday.setSelected(false);
		tv_hour.setSelected(false);
		tv_zidingyi.setSelected(true);
		// Only the custom tab restores the row background and click handling.
		lay_starttime.setBackgroundColor(getResources().getColor(R.color.main_bg));
		lay_endtime.setBackgroundColor(getResources().getColor(R.color.main_bg));
		lay_starttime.setOnClickListener(this);
		lay_endtime.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		setTitle("轨迹查询");
		showBackBtn();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commit:
			// The custom range must have both fields filled, neither time after now, and start not
			// after end. Each failure shows a toast and breaks out of the switch, so no request is
			// sent; an equal start and end pass.
			if (tv_zidingyi.isSelected()) {
				if ("".equals(tv_starttime.getText().toString().trim())) {
					showToastShort("开始时间不能为空");
					break;
				} else if ("".equals(tv_endtime.getText().toString().trim())) {
					showToastShort("截止时间不能为空");
					break;
				} else {
					starttimeStr = tv_starttime.getText().toString().trim();
					endtimeStr = tv_endtime.getText().toString().trim();
					try {
						if (format1.parse(starttimeStr).after(new Date()) || format1.parse(endtimeStr).after(new Date())) {
							showToastShort("查询时间不能大于当前时间");
							break;
						} else if (format1.parse(starttimeStr).after(format1.parse(endtimeStr))) {
							showToastShort("开始时间不能大于截止时间");
							break;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
			} else if (tv_today.isSelected()) {
				// Runs from midnight today to the current minute; at 14:30, for example, the range
				// is "<today> 00:00" to "<today> 14:30".
				starttimeStr = format.format(new Date()) + " 00:00";
				endtimeStr = format1.format(new Date());
			} else if (tv_yesterday.isSelected()) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				starttimeStr = format.format(cal.getTime()) + " 00:00";
				// Covers the whole previous day and ends at 23:59, because the format has no
				// seconds.
				endtimeStr = format.format(cal.getTime()) + " 23:59";
			} else if (tv_hour.isSelected()) {
				Calendar cal = Calendar.getInstance();
				// Calendar moves the date as needed, so at 00:20 the start is 23:20 of the
				// previous day.
				cal.add(Calendar.HOUR_OF_DAY, -1);
				starttimeStr = format1.format(cal.getTime());
				endtimeStr = format1.format(new Date());
			}
			
			getDataFromCould(false);
			break;
		case R.id.locus_today:
			setToday();
			break;
		case R.id.locus_yesterday:
			setYesterday();
			break;
		case R.id.locus_hour:
			setHour();
			break;
		case R.id.locus_zidingyi:
			setZidingyi();
			break;
		case R.id.lay_starttime:
			// The popup starts from the current time and writes its result straight into
			// tv_starttime.
			DatePickerPopWindow popWindow = new DatePickerPopWindow(this, format3.format(new Date()), tv_starttime);
			// 弹出窗口后背景变暗
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Dims the activity window while the popup is shown; the dismiss listener restores
			// full opacity.
			lp.alpha = 0.5f;
			getWindow().setAttributes(lp);
			popWindow.showAtLocation((View) findViewById(R.id.parent_lay), Gravity.CENTER, 0, 0);
			
			popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});
			
			break;
		case R.id.lay_endtime:
			// Works like the start row, but writes into tv_endtime.
			DatePickerPopWindow popWindow1 = new DatePickerPopWindow(this, format3.format(new Date()), tv_endtime);
			// 弹出窗口后背景变暗
			WindowManager.LayoutParams lp1 = getWindow().getAttributes();
			lp1.alpha = 0.5f;
			getWindow().setAttributes(lp1);
			popWindow1.showAtLocation((View) findViewById(R.id.parent_lay), Gravity.CENTER, 0, 0);
			
			popWindow1.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams lp1 = getWindow().getAttributes();
					lp1.alpha = 1f;
					getWindow().setAttributes(lp1);
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		Calendar calendar = Calendar.getInstance();
		// Ids 1 and 2 open date pickers for start and end. Picking a date resets flag, stores the
		// date in dateStart or dateEnd, and chains to time dialog 3 or 4.
		if (id == 1 || id == 2) {
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					flag = 0;
					// This Date constructor takes years since 1900 and a zero-based month, which
					// matches the month DatePicker reports.
					Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
					if (id == 1) {
						dateStart = new StringBuffer("");
						dateStart.append(format.format(date));
						showDialog(3);
					} else if (id == 2) {
						dateEnd = new StringBuffer("");
						dateEnd.append(format.format(date));
						showDialog(4);
					}
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		} else if (id == 3 || id == 4) {
			dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Only the first onTimeSet after a date pick is used; later calls find flag
					// above 1 and change nothing.
					flag++;
					if (flag == 1) {
						if (id == 3) {
							// Hour and minute are zero-padded so the text parses with format1; 9
							// and 5, for example, give " 09:05".
							dateStart.append(" " + (hourOfDay < 10 ? ("0" + hourOfDay) : hourOfDay) + ":" + (minute < 10 ? ("0" + minute) : minute));
							try {
								// A time later than now shows a toast and leaves the text view
								// unchanged.
								if (format1.parse(dateStart.toString()).after(new Date())) {
									showToastShort("不能大于当前时间");
									return;
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
							tv_starttime.setText(dateStart);
						} else {
							dateEnd.append(" " + (hourOfDay < 10 ? ("0" + hourOfDay) : hourOfDay) + ":" + (minute < 10 ? ("0" + minute) : minute));
							try {
								if (format1.parse(dateEnd.toString()).after(new Date())) {
									showToastShort("不能大于当前时间");
									return;
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
							tv_endtime.setText(dateEnd);

						}

					}
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

		}
		if (id == 1) {
			dialog.setTitle("设置开始日期");
		} else if (id == 2) {
			dialog.setTitle("设置开始时间");
		} else if (id == 3) {
			dialog.setTitle("设置截至日期");
		} else if (id == 4) {
			dialog.setTitle("设置截至时间");
		}
		return dialog;
	}
	
	/**
	 * 从servier端获取数据
	 */
	private void getDataFromCould(boolean isSilence) {
		try {
			RequestBean requestBean = new RequestBean();
			LinkedHashMap<String, Object> requestData = new LinkedHashMap<String, Object>();
			// The path embeds the waybillid extra and the range converted to format2. If either
			// string fails to parse, the outer catch swallows the error and no request is sent.
			requestBean.setRequestUrl("shipper/waybill/" + getIntent().getStringExtra("waybillid") + "/track?from=" + format2.format(format1.parse(starttimeStr)) + "&to="
					+ format2.format(format1.parse(endtimeStr)));
			requestBean.setRequestDataMap(requestData);
			requestBean.setContext(LocusSearchActivity.this);
			// The request goes out through the HTTP GET path with encryption and gzip turned off.
			requestBean.setNeedEncrypting(false);
			requestBean.setDoGZip(false);
			requestBean.setHttpType(2);
			serverDataManager.getDataFromServerHttpGet(requestBean, new DataCallback<BaseParseBean>() {
				@Override
				public void processData(int state, BaseParseBean parserObject, String resultString) {
					try {
						// A non-200 state, an empty body or a JSON error counts as no track.
						if (state==200&&!"".equals(resultString)) {
							JSONArray ja = new JSONArray(resultString);
							// At least two points are needed to open the track. The raw JSON and
							// the range as epoch milliseconds are passed to TrackActivity, with
							// isline set to false.
							if(ja !=null && ja.length()>=2){
								Intent intent = new Intent(LocusSearchActivity.this, TrackActivity.class);
								intent.putExtra("json", resultString);
								intent.putExtra("from", format1.parse(starttimeStr).getTime());
								intent.putExtra("to", format1.parse(endtimeStr).getTime());
								intent.putExtra("isline", false);
								startActivity(intent);
							}else{
								showToastShort("该段时间没有轨迹！");
							}
						} else {
							showToastShort("该段时间没有轨迹！");
						}
					} catch (Exception e) {
						e.printStackTrace();
						showToastShort("该段时间没有轨迹！");
					}
				}
			}, isSilence);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
