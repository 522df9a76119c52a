// Stands in for the Baidu map SDK's com.baidu.mapapi.map.MapView (a plain View that draws its BaiduMap: background, lines, markers, info window).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * No tiles: a plain background, polylines as lines, markers as their icons (a dot when the icon
 * cannot be loaded), and the info window as a child view. A tap calls the map's marker click (the
 * top marker under the finger) or map click; a tap inside a window with a listener calls that listener.
 */
public class MapView extends FrameLayout {
	private static final int BACKGROUND = 0xFFF2EFE9;
	private static final int DOT_RADIUS = 8;

	private BaiduMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SparseArray<Drawable> icons = new SparseArray<Drawable>();
	private float downX, downY;

	public MapView(Context context) {
		super(context);
		init();
	}

	/**
	 * The options are not read, so a view built with them behaves like one built without, where
	 * the SDK applies them to the new view.
	 */
	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		map = new BaiduMap(this);
		setWillNotDraw(false);
	}

	/** Always the same BaiduMap. */
	public BaiduMap getMap() {
		return map;
	}

	// The SDK pauses and frees its map engine in these; this stand-in holds nothing to free.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	void attachInfoWindow(InfoWindow window) {
		View view = window.view;
		if (view.getParent() instanceof android.view.ViewGroup) {
			((android.view.ViewGroup) view.getParent()).removeView(view);
		}
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void detachInfoWindow(InfoWindow window) {
		removeView(window.view);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The info window's bottom centre sits on its point.
		InfoWindow window = map.getInfoWindow();
		if (window != null && window.view.getParent() == this) {
			Point p = map.getProjection().toScreenLocation(window.position);
			View v = window.view;
			int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
			v.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
		}
		map.onLaidOut();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		Projection projection = map.getProjection();
		List<Overlay> overlays = sortedOverlays();
		for (Overlay overlay : overlays) {
			if (overlay instanceof Polyline) {
				Polyline line = (Polyline) overlay;
				Path path = new Path();
				for (int i = 0; i < line.points.size(); i++) {
					Point p = projection.toScreenLocation(line.points.get(i));
					if (i == 0) {
						path.moveTo(p.x, p.y);
					} else {
						path.lineTo(p.x, p.y);
					}
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(line.width);
				paint.setColor(line.color);
				canvas.drawPath(path, paint);
			}
		}
		for (Overlay overlay : overlays) {
			if (overlay instanceof Marker) {
				Marker marker = (Marker) overlay;
				Point p = projection.toScreenLocation(marker.position);
				Drawable icon = iconOf(marker);
				if (icon != null) {
					icon.setBounds(iconRect(marker, icon, p));
					icon.draw(canvas);
				} else {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(0xFFE53935);
					canvas.drawCircle(p.x, p.y, DOT_RADIUS, paint);
				}
			}
		}
	}

	/** As in the SDK, a window made with a listener is drawn whole: every touch inside it comes here. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return windowAt(event.getX(), event.getY()) != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a tap within the touch slop does anything here: drags and pinches neither pan nor
		// zoom the map, as they do in the SDK.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				InfoWindow window = windowAt(downX, downY);
				if (window != null) {
					window.listener.onInfoWindowClick();
				} else {
					performClick();
					map.onTap(markerAt(event.getX(), event.getY()), event.getX(), event.getY());
				}
			}
			return true;
		}
		return true;
	}

	/** The info window with a listener that covers (x, y), or null. */
	private InfoWindow windowAt(float x, float y) {
		InfoWindow window = map.getInfoWindow();
		if (window == null || window.listener == null || window.view.getParent() != this) {
			return null;
		}
		View v = window.view;
		return x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom() ? window : null;
	}

	/** The top marker whose icon (or dot) covers (x, y), or null. */
	private Marker markerAt(float x, float y) {
		List<Overlay> overlays = sortedOverlays();
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i) instanceof Marker) {
				Marker marker = (Marker) overlays.get(i);
				Point p = map.getProjection().toScreenLocation(marker.position);
				Drawable icon = iconOf(marker);
				Rect r = icon != null ? iconRect(marker, icon, p)
						: new Rect(p.x - DOT_RADIUS, p.y - DOT_RADIUS, p.x + DOT_RADIUS, p.y + DOT_RADIUS);
				if (r.contains(Math.round(x), Math.round(y))) {
					return marker;
				}
			}
		}
		return null;
	}

	/** By zIndex, then in the order added. */
	private List<Overlay> sortedOverlays() {
		List<Overlay> overlays = new ArrayList<Overlay>(map.getOverlays());
		Collections.sort(overlays, new Comparator<Overlay>() {
			@Override
			public int compare(Overlay a, Overlay b) {
				return a.zIndex < b.zIndex ? -1 : (a.zIndex == b.zIndex ? 0 : 1);
			}
		});
		return overlays;
	}

	private Rect iconRect(Marker marker, Drawable icon, Point p) {
		int w = Math.max(1, icon.getIntrinsicWidth()), h = Math.max(1, icon.getIntrinsicHeight());
		int left = p.x - Math.round(w * marker.anchorX), top = p.y - Math.round(h * marker.anchorY);
		return new Rect(left, top, left + w, top + h);
	}

	private Drawable iconOf(Marker marker) {
		BitmapDescriptor descriptor = marker.icon;
		if (descriptor == null) {
			return null;
		}
		Bitmap bitmap = descriptor.getBitmap();
		if (bitmap != null) {
			return new BitmapDrawable(getResources(), bitmap);
		}
		int id = descriptor.getResourceId();
		if (id == 0) {
			return null;
		}
		if (icons.indexOfKey(id) < 0) {
			Drawable d = null;
			try {
				d = getResources().getDrawable(id, null);
			} catch (RuntimeException e) {
				// a missing resource draws as a dot
			}
			icons.put(id, d);
		}
		return icons.get(id);
	}
}
