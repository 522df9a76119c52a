/*
 * Shows a vehicle's recorded track on a Baidu map, either as a static line with start and end
 * markers or as an animated playback. initView parses the track points from the intent's JSON
 * array and builds the map, and initData then picks the mode from the "isline" extra. In playback
 * mode a Handler drives the animation: message 0 is a self-rescheduling tick that moves one arrow
 * marker to point count and then advances count, while message 1 draws a single frame without
 * rescheduling. The play button, the speed buttons and the seek bar steer playback through the
 * shared count, isTrackingBack and jiange fields, and by posting or removing message 0.
 */
package com.lornera.wuliubao.view.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.gson.Gson;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.LocationUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.TrackHistoryBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TrackActivity extends BaseMapActivity {

    protected static final String TAG = TrackActivity.class.getSimpleName();
    private RelativeLayout map_lay;
    private LinearLayout info_lay;
    private TrackHistoryBean track_info;
    private TextView time_tv;
    private LinearLayout play_lay;
    private LinearLayout play_man;
    private LinearLayout play_kuai;
    private SeekBar progressbar;
    private Marker CurrentMarker;

    /**
     * Index of the next track point to display. The handler advances it, the seek bar overwrites
     * it, and it returns to 0 when playback ends or restarts.
     */
    private int count = 0;
    /**
     * True while playback ticks should keep rescheduling; message 0 checks it before each step.
     */
    private boolean isTrackingBack = false;
    /**
     * Playback multiplier, kept by onClick to the powers of two from 1 to 16.
     */
    private int speed = 1;
    /**
     * Milliseconds between ticks, set as 2000 / speed, so 1x is 2000 ms and 16x is 125 ms. A
     * change takes effect at the next rescheduling, because each tick reads it when posting itself
     * again.
     */
    private int jiange = 2000;
    BitmapDescriptor arraw_track =
            BitmapDescriptorFactory.fromResource(R.drawable.arraw_track);
    private Bitmap dstbmp;
    /**
     * Converted position of the point after the current one. The handler sets it before each
     * initCarLocation call, which uses it to orient the arrow; it is null on the last point.
     */
    private LatLng nextGeoPoint;
    private ImageView play_btn;
    /**
     * True for the static line view; false selects playback and makes initView wire up the
     * playback controls.
     */
    private boolean isline = false;
    private LinearLayout map_do_lay;
    private String carnum;
    private long from, to;
    private SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Plate number put into the marker label; it is public and static, and nothing in this class
     * assigns it.
     */
    public static String number;
    protected InfoWindow mInfoWindow;

    /**
     * Bound to the looper of the thread that constructs the activity. Both messages render point
     * count with the same steps, but 0 requires isTrackingBack and reposts itself after jiange ms,
     * so it loops, whereas 1 renders once and is posted by drawTrackBack to show the first point.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Stops once count reaches the number of points. For example, with 5 points
                    // the ticks show indices 0 to 4, and the sixth tick takes the else branch and
                    // rewinds.
                    if (isTrackingBack && count < track_info.getData().size()) {
                        progressbar.setProgress(count);
                        mBaiduMap.hideInfoWindow();
                        carnum = "车牌：" + number + "\n" +
                                "日期：" + track_info.getData()
                                        .get(count).getTime() + "\n" +
                                "速度：" + track_info.getData()
                                        .get(count).getSpeed() + "km/h";
                        // The following point, converted from COMMON coordinates, lets
                        // initCarLocation point the arrow along the direction of travel.
                        if (count + 1 < track_info.getData().size()) {
                            LatLng ptCenter = new LatLng(
                                    Double.valueOf(track_info.getData()
                                            .get(count + 1).getLat()), Double.valueOf(track_info
                                    .getData()
                                    .get(count + 1).getLng()));
                            CoordinateConverter cd = new CoordinateConverter();
                            cd.from(CoordinateConverter.CoordType.COMMON);
                            cd.coord(ptCenter);
                            nextGeoPoint = cd.convert();
                        } else {
                            nextGeoPoint = null;
                        }
                        initCarLocation(Double.valueOf(track_info.getData()
                                .get(count).getLat()), Double.valueOf(track_info.getData()
                                .get(count).getLng()), carnum, 1);
                        // The delayed message only runs after this method returns, so the next
                        // tick sees the incremented count even though it is posted before count++.
                        handler.sendEmptyMessageDelayed(0, jiange);
                        count++;
                    } else {
                        // End of track: resets to a paused state at index 0 with the bar full, so
                        // the next press of play starts over.
                        isTrackingBack = false;
                        count = 0;
                        progressbar.setProgress(track_info.getData().size());
                        play_btn.setImageResource(R.drawable.icon_locus_play);
                    }
                    break;
                case 1:
                    // Shows the point at count once, without reposting. After play() count is 0,
                    // so the first point appears and count becomes 1; an empty track goes straight
                    // to the reset branch.
                    if (track_info.getData().size() > 0) {
                        progressbar.setProgress(count);
                        mBaiduMap.hideInfoWindow();
                        carnum = "车牌：" + number + "\n" +
                                "日期：" + track_info.getData()
                                        .get(count).getTime() + "\n" +
                                "速度：" + track_info.getData()
                                        .get(count).getSpeed() + "km/h";
                        if (count + 1 < track_info.getData().size()) {
                            LatLng ptCenter = new LatLng(
                                    Double.valueOf(track_info.getData()
                                            .get(count + 1).getLat()), Double.valueOf(track_info
                                    .getData()
                                    .get(count + 1).getLng()));
                            CoordinateConverter cd = new CoordinateConverter();
                            cd.from(CoordinateConverter.CoordType.COMMON);
                            cd.coord(ptCenter);
                            nextGeoPoint = cd.convert();
                        } else {
                            nextGeoPoint = null;
                        }
                        initCarLocation(Double.valueOf(track_info.getData()
                                .get(count).getLat()), Double.valueOf(track_info.getData()
                                .get(count).getLng()), carnum, 1);
                        count++;
                    } else {
                        isTrackingBack = false;
                        count = 0;
                        progressbar.setProgress(track_info.getData().size());
                        play_btn.setImageResource(R.drawable.icon_locus_play);
                    }
                    break;
            }
        }
    };

    @Override
    protected void initView() {
        setContentView(R.layout.activity_track);
        isline = getIntent().getBooleanExtra("isline", false);
        track_info = new TrackHistoryBean();
        List<TrackHistoryBean.TrackHistory> datas = new ArrayList<TrackHistoryBean.TrackHistory>();
        // Each element of the "json" extra is converted to a TrackHistory with Gson; track_info's
        // data is set only when the array has at least one element.
        try {
            JSONArray ja = new JSONArray(
                    getIntent().getStringExtra("json"));
            if (ja != null && ja.length() > 0) {
                for (int i = 0; i < ja.length(); i++) {
                    TrackHistoryBean.TrackHistory itemBean = new Gson().fromJson(ja.getJSONObject(i).toString(),
                            TrackHistoryBean.TrackHistory.class);
                    datas.add(itemBean);
                }
                track_info.setData(datas);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        map_lay = (RelativeLayout) findViewById(R.id.map_lay);
        time_tv = (TextView) findViewById(R.id.time_tv);
        BaiduMapOptions mapOptions = new BaiduMapOptions();
        mapOptions.scaleControlEnabled(false);
        mapOptions.zoomControlsEnabled(false);
        // The map view is created in code so its scale and zoom controls can be turned off. It is
        // added at index 0 of map_lay so it sits beneath the layout's other children.
        mMapView = new MapView(this, mapOptions);
        map_lay.addView(mMapView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mMapView.setClickable(true);
        mBaiduMap = mMapView.getMap();
        // Starts at zoom level 16; after that the camera follows the marker or the end point.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.0f);
        mBaiduMap.setMapStatus(msu);
        // Map, POI and marker taps are left unhandled by these listeners.
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public boolean onMapPoiClick(MapPoi arg0) {
                return false;
            }

            @Override
            public void onMapClick(LatLng arg0) {

            }
        });
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
        if (!isline) {
            map_do_lay = (LinearLayout) findViewById(R.id.map_do_lay);
            map_do_lay.setVisibility(View.VISIBLE);
            info_lay = (LinearLayout) findViewById(R.id.info_lay);
            info_lay.setVisibility(View.VISIBLE);
            play_btn = (ImageView) findViewById(R.id.locus_do_img);
            play_lay = (LinearLayout) findViewById(R.id.locus_do);
            play_man = (LinearLayout) findViewById(R.id.locus_man);
            play_kuai = (LinearLayout) findViewById(R.id.locus_kuai);
            progressbar = (SeekBar) findViewById(R.id.progress);
            // One seek bar step per point, so progress equals the index of the displayed point.
            progressbar.setMax(track_info.getData().size());
            play_lay.setOnClickListener(this);
            play_man.setOnClickListener(this);
            play_kuai.setOnClickListener(this);
        }
    }

    @Override
    protected void initData() {
        showBackBtn();
        if (isline) {
            setTitle("轨迹查看");
            drawLine();
        } else {
            setTitle("轨迹回放");
            // from and to are epoch milliseconds taken from the intent and shown as a range in
            // yyyy-MM-dd HH:mm format.
            from = getIntent().getExtras().getLong("from");
            to = getIntent().getExtras().getLong("to");
            if (track_info != null) {
                time_tv.setText(format1.format(new Date(from)) + " 至 " + format1.format(new Date(to)));
            }
            progressbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A touch that moved nothing posted no tick: playback goes on from here.
                    if (isTrackingBack && !handler.hasMessages(0)) {
                        handler.sendEmptyMessage(0);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    System.out.println("开始拖动");
                    // Pauses ticking while the thumb is dragged; onStopTrackingTouch resumes it.
                    handler.removeMessages(0);

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        // A drag moves playback to that index. While playing, the pending tick is
                        // replaced by an immediate one so the marker jumps there at once.
                        count = progress;
                        if (isTrackingBack) {
                            handler.removeMessages(0);
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
            });
            play();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks and the first frame so the handler does not touch the map after the
        // activity is gone.
        handler.removeMessages(0);
        handler.removeMessages(1);
        super.onDestroy();
    }

    /**
     * Resets playback to the start by clearing every overlay, rewinding count and redrawing the
     * track. drawTrackBack then leaves playback paused, resets the button to the play icon and
     * shows the first point a second later.
     */
    void play() {
        handler.removeMessages(0);
        mBaiduMap.clear();
        play_btn.setImageResource(R.drawable.icon_locus_stop);
        count = 0;
        if (track_info != null) {
            drawTrackBack(track_info);
        }
    }

    /**
     * Static view: clears the map and draws the whole track once, without involving the handler.
     */
    void drawLine() {
        mBaiduMap.clear();
        if (track_info != null) {
            drawTrackBack(track_info);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.locus_man:
                // Halving stops at 1; for example, 4x becomes 2x and jiange becomes 1000 ms.
                if (speed == 1) {
                    showToastShort("已到最慢速度");
                } else {
                    speed = speed / 2;
                    jiange = 2000 / speed;
                    showToastShort("X" + speed);
                }
                break;
            case R.id.locus_do:
                // Toggles playback. Pausing drops the pending tick but keeps count, so resuming
                // continues from the same point; starting waits 1000 ms before the first tick.
                if (isTrackingBack) {
                    isTrackingBack = false;
                    play_btn.setImageResource(R.drawable.icon_locus_play);
                    handler.removeMessages(0);
                } else if (track_info != null && count < track_info.getData().size()) {
                    isTrackingBack = true;
                    play_btn.setImageResource(R.drawable.icon_locus_stop);
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    showToastShort("请选择您要查询的时间！");
                }
                break;
            case R.id.locus_kuai:
                // Doubling stops at 16; for example, 8x becomes 16x and jiange becomes 125 ms.
                if (speed == 16) {
                    showToastShort("已到最快速度");
                } else {
                    speed = speed * 2;
                    jiange = 2000 / speed;
                    showToastShort("X" + speed);
                }
                break;
        }
    }

    /**
     * Works on the track_info field rather than its parameter. In line mode it draws the polyline
     * plus start and end markers and moves to the end point. In playback mode it draws the
     * polyline, forces the paused state and posts message 1 only when count is 0.
     */
    protected void drawTrackBack(TrackHistoryBean trackBean) {
        if (isline) {
            initTrackBack(track_info);
            if (track_info.getData().size() > 0) {
                LatLng ptstart = new LatLng(Double.valueOf(track_info.getData().get(0).getLat()), Double.valueOf(
                        track_info.getData().get(0).getLng()));
                // Start and end markers are placed at points converted with LocationUtil.gg2bd.
                addMarkerBottom(LocationUtil.gg2bd(ptstart.latitude, ptstart.longitude), R.drawable.icon_location_start);
                LatLng ptend = new LatLng(Double.valueOf(track_info.getData().get(track_info.getData().size() - 1).getLat()),
                        Double.valueOf(track_info.getData().get(track_info.getData().size() - 1).getLng()));
                addMarkerBottom(LocationUtil.gg2bd(ptend.latitude, ptend.longitude), R.drawable.icon_location_end);
                // The end point is converted once per coordinate and passed to
                // moveToPositionZoom16.
                moveToPositionZoom16(LocationUtil.gg2bd(ptend.latitude, ptend.longitude).latitude,
                        LocationUtil.gg2bd(ptend.latitude, ptend.longitude).longitude);
            }
        } else {
            isTrackingBack = false;
            play_btn.setImageResource(R.drawable.icon_locus_play);
            initTrackBack(track_info);
            if (count == 0) {
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

    /**
     * Keeps a single car marker by removing the previous one before adding the new one. type 0
     * treats the input as GPS and any other value as COMMON; every call in this class passes 1.
     */
    protected void initCarLocation(double lat, double lon, String carnum, int type) {
        if (CurrentMarker != null) {
            CurrentMarker.remove();
        }
        LatLng ptCenter = new LatLng(lat, lon);
        // convert to Baidu coordinates
        CoordinateConverter cd = new CoordinateConverter();
        if (type == 0)// gps
        {
            cd.from(CoordinateConverter.CoordType.GPS);
        } else// 普通类型
        {
            cd.from(CoordinateConverter.CoordType.COMMON);
        }
        cd.coord(ptCenter);
        LatLng point = cd.convert();
        // The projection maps the current and next points to screen pixels, so
        // Utility.DrawableRoate builds the arrow from the on-screen direction between them.
        Projection projection = mBaiduMap.getProjection();

        if (nextGeoPoint != null) {
            dstbmp = Bitmap.createBitmap(Utility.DrawableRoate(getResources().getDrawable(R.drawable.arraw_track),
                    projection.toScreenLocation(point), projection.toScreenLocation(nextGeoPoint)).getBitmap());

        } else if (nextGeoPoint == null) {
            // Last point: uses a copy of the unrotated arrow bitmap.
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.arraw_track);
            dstbmp = Bitmap.createBitmap(bd.getBitmap());
        }

        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(dstbmp);// 构建Marker图标
        // Anchoring at (0.5, 0.5) keeps the middle of the arrow on the point; the camera then
        // animates to follow the marker.
        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap).anchor(0.5f, 0.5f);
        CurrentMarker = (Marker) mBaiduMap.addOverlay(option);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * Builds the polyline for all points. Each lat/lng string is parsed with Float.valueOf and
     * passed through Utility.gpsToBaidu, then through one COMMON converter whose input is replaced
     * by coord() for each point. The line, width 6 in dark_red, is added without clearing existing
     * overlays, so both callers clear the map first.
     */
    private void initTrackBack(TrackHistoryBean trackBean) {
        CoordinateConverter cd = new CoordinateConverter();
        cd.from(CoordinateConverter.CoordType.COMMON);
        List<LatLng> points = new ArrayList<LatLng>();
        for (int i = 0; i < trackBean.getData().size(); i++) {
            LatLng point = Utility.gpsToBaidu(new LatLng(Float.valueOf(trackBean.getData()
                            .get(i).getLat()),
                    Float.valueOf(trackBean.getData().get(i).getLng())));
            cd.coord(point);
            LatLng linepoint = cd.convert();
            points.add(linepoint);
        }
        OverlayOptions ooPolyline = new PolylineOptions().width(6).color(getResources().getColor(
                R.color.dark_red)).points(points);
        mBaiduMap.addOverlay(ooPolyline);
    }

    @Override
    protected void back() {
        handler.removeMessages(0);
        handler.removeMessages(1);
        mBaiduMap.clear();
        track_info = null;
        count = 0;
        finish();
    }
}
