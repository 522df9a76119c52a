/*
 * Base activity for screens that show a Baidu map: it takes the map from mMapView, passes
 * lifecycle calls on to the view, and manages several kinds of markers. Single markers (current,
 * move, mine, driver) are replaced by removing the old overlay before adding the new one.
 * aroundMarkers and driverMarkerMap hold groups of markers that are cleared together. Taps and
 * drags on the map drop the driving route and start a reverse geocode of the chosen point.
 * initMapView must run after mMapView is assigned and before any other map call.
 */
package com.lornera.wuliubao.view.activity;

import android.graphics.Bitmap;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.lornera.wuliubao.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaseMapActivity extends BaseActivity {

    protected MapView mMapView;
    protected BaiduMap mBaiduMap;
    /**
     * Each of these fields holds at most one overlay; the methods below remove the old one before
     * storing a new one, so stale markers don't pile up on the map.
     */
    protected Marker mineMarker,moveMarker, currentMarker,driverMarker;
    /**
     * Driver markers keyed by driver id, so several drivers can be shown and each one updated in
     * place.
     */
    protected Map<String,Marker> driverMarkerMap=new HashMap<String, Marker>();
    /**
     * Read each time addMarkerDrag runs, so a new value applies only to markers placed afterwards.
     */
    protected int moveMarkerResId= R.drawable.icon_location;
    /**
     * Filled by addMarkerBottom and addMarkerCenter and emptied all at once by clearAroundMarkers.
     */
    protected List<Marker> aroundMarkers=new ArrayList<Marker>();
    protected DrivingRouteOverlay drivingLine;


    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Installs the drag and click listeners on mBaiduMap, so it must be called after initMapView.
     */
    protected void setMarkerDrag() {
        mBaiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

                // Looks up the address of the point where the marker was dropped; the SDK delivers
                // the result asynchronously.
                getGeoSearch().reverseGeoCode(new ReverseGeoCodeOption().location(marker.getPosition()));
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                // Starting a drag makes any planned route invalid, so the route data and its
                // overlay are dropped before the marker moves.
                startVibratorShort();
                currentDrivingLineData=null;
                if(drivingLine!=null){
                    drivingLine.removeFromMap();
                    drivingLine=null;
                }
            }
        });
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                doWhenMapClick(mapPoi.getPosition(),null);
                return true;
            }

            @Override
            public void onMapClick(LatLng latLng) {
                doWhenMapClick(latLng,null);
            }
        });
    }

    /**
     * Moves the draggable marker to pos. It clears the route, swaps the marker and reverse
     * geocodes the point; address is not read here.
     */
    protected void doWhenMapClick(LatLng pos,String address){
        currentDrivingLineData = null;
        if (drivingLine != null) {
            drivingLine.removeFromMap();
            drivingLine = null;
        }
        if (moveMarker != null) {
            // The old overlay is removed and the field is overwritten right after, so only one
            // move marker exists at a time.
            moveMarker.remove();
        }
        moveMarker = addMarkerDrag(pos);
        getGeoSearch().reverseGeoCode(new ReverseGeoCodeOption().location(pos));
    }

    /**
     * 添加查询地址标识
     *
     * @param point
     */
    protected Marker addMarkerCurrent(LatLng point,int resId) {
        if (currentMarker != null) {
            currentMarker.remove();
        }

        // Anchor (0.5, 1) puts the bottom centre of the icon on the point, as for a pin. zIndex 15
        // draws it above around markers (14) and the mine marker (13).
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resId);
        OverlayOptions option = new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(point)
                .icon(bitmap)
                .zIndex(15);
        currentMarker = (Marker) (mBaiduMap.addOverlay(option));
        return currentMarker;
    }

    /**
     * 添加周边地址标识
     *
     * @param point
     */
    protected Marker addMarkerBottom(LatLng point,int resId) {

        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resId);
        OverlayOptions option = new MarkerOptions()
                .anchor(0.5f,1f)
                .position(point)
                .icon(bitmap)
                .zIndex(14);
        // The new marker is appended, so the last element is the one just added.
        aroundMarkers.add((Marker) (mBaiduMap.addOverlay(option)));
        return aroundMarkers.get(aroundMarkers.size() - 1);
    }
    protected Marker addMarkerCenter(LatLng point,int resId) {

        // No zIndex is set here, and anchor (0.5, 0.5) centres the icon on the point.
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resId);
        OverlayOptions option = new MarkerOptions()
                .anchor(0.5f,0.5f)
                .position(point)
                .icon(bitmap);
        aroundMarkers.add((Marker) (mBaiduMap.addOverlay(option)));
        return aroundMarkers.get(aroundMarkers.size() - 1);
    }
    /**
     * 添加起点
     *
     * @param point
     */
    protected void addMarkerDragFrom(LatLng point) {
        // The start marker is draggable, so the listener from setMarkerDrag reverse geocodes it
        // when it is dropped.
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_location);
        OverlayOptions option = new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(point)
                .icon(bitmap)
                .zIndex(15)
                .draggable(true);
        currentMarker = (Marker) (mBaiduMap.addOverlay(option));
    }

    /**
     * 添加终点
     *
     * @param point
     */
    protected void addMarkerDragTo(LatLng point) {
        // Placing a destination makes any route invalid, the same as a drag does.
        currentDrivingLineData = null;
        if (drivingLine != null) {
            drivingLine.removeFromMap();
            drivingLine = null;
        }
        if (moveMarker != null) {
            moveMarker.remove();
        } else {
            // When there is no move marker, the start marker is replaced by a fixed bottom marker
            // at its position, which is now tracked in aroundMarkers. currentMarker must be
            // non-null on this path.
            currentMarker.remove();
            currentMarker = addMarkerBottom(currentMarker.getPosition(), R.drawable.icon_location);
        }

        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_location);
        OverlayOptions option = new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(point)
                .icon(bitmap)
                .zIndex(15)
                .draggable(true);
        // The destination becomes the move marker, so a later tap handled by doWhenMapClick
        // replaces it.
        moveMarker = (Marker) (mBaiduMap.addOverlay(option));


    }
    protected void addMarkerBottomDriver(LatLng point, Bitmap bmp) {

        // The old driver marker is always removed first, so a null bitmap leaves no driver marker
        // at all.
        if (driverMarker != null) {
            driverMarker.remove();
            driverMarker = null;
        }
        if (bmp != null) {
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(bmp);

            OverlayOptions option = new MarkerOptions()
                    .anchor(0.5f,1f)
                    .position(point)
                    .icon(bitmap)
                    .zIndex(15);
            driverMarker = (Marker) (mBaiduMap.addOverlay(option));
        }
    }

    protected void addMarkerBottomDriver(String driverId, LatLng point, Bitmap bmp) {

        // Same replace-or-clear rule as the single-driver version, applied per driverId; a null
        // bitmap removes that driver's marker.
        if (driverMarkerMap.containsKey(driverId) && driverMarkerMap.get(driverId) != null) {
            driverMarkerMap.get(driverId).remove();
            driverMarkerMap.remove(driverId);
        }

        if (bmp != null) {
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(bmp);

            OverlayOptions option = new MarkerOptions()
                    .anchor(0.5f,1f)
                    .position(point)
                    .icon(bitmap)
                    .zIndex(15);
            // put also overwrites an entry left under driverId with a null value.
            driverMarkerMap.put(driverId, (Marker) (mBaiduMap.addOverlay(option)));
        }

    }


    protected void clearDriverMarkers(){
        // Every non-null marker is removed from the map before the map itself is emptied.
        Iterator<Map.Entry<String, Marker>> iter = driverMarkerMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Marker> entry = iter.next();
            Marker marker = entry.getValue();
            if(marker!=null){
                marker.remove();
            }

        }
        driverMarkerMap.clear();
    }

    protected Marker addMarkerDrag(LatLng point) {
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(moveMarkerResId);
        OverlayOptions option = new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(point)
                .icon(bitmap)
                .zIndex(15)
                .draggable(true);
        return (Marker) (mBaiduMap.addOverlay(option));
    }
    /**
     * Also removes a start marker that addMarkerDragTo turned into an around marker.
     */
    protected void clearAroundMarkers(){
        for(int i=0;i<aroundMarkers.size();i++){
            aroundMarkers.get(i).remove();
        }
        aroundMarkers.clear();
    }
    /**
     * zIndex 13 keeps this marker below the around (14) and current/move (15) markers.
     */
    protected void addMarkerCenterMine(LatLng point,int resId) {
        if(mineMarker!=null) {
            mineMarker.remove();
            mineMarker=null;
        }
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resId);

        OverlayOptions option = new MarkerOptions()
                .anchor(0.5f,0.5f)
                .position(point)
                .icon(bitmap)
                .zIndex(13);
        mineMarker = (Marker) (mBaiduMap.addOverlay(option));

    }


    /**
     * Recentres on the point at zoom level 13; the variants below differ only in the zoom level
     * they use.
     */
    protected void moveToPosition(double lat, double lng) {
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(new LatLng(lat, lng))
                .zoom(13)
                .build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }

    protected void moveToPositionZoom16(double lat, double lng) {
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(new LatLng(lat, lng))
                .zoom(16)
                .build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }

    /**
     * Uses the map's own maximum zoom instead of a fixed level.
     */
    protected void moveToPositionMax(double lat, double lng) {
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(new LatLng(lat, lng))
                .zoom(mBaiduMap.getMaxZoomLevel())
                .build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }

    /**
     * Reads the current zoom back from the map status, so only the centre changes.
     */
    protected void moveToPositionNoZoom(double lat, double lng) {
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(new LatLng(lat, lng))
                .zoom(mBaiduMap.getMapStatus().zoom)
                .build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);

    }


    /**
     * If mMapView is still null, mBaiduMap stays null and every marker or camera method here
     * fails.
     */
    protected void initMapView() {
        if (mMapView != null) {
            mBaiduMap = mMapView.getMap();
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Baidu MapView needs the host's lifecycle events passed on to pause, resume and
        // release its rendering. The null check lets subclasses that have no map use this base
        // class.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }
}
