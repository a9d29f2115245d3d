/*
 * Shows every device of the logged-in user as a marker on a Baidu map and opens an info window for
 * the currently selected device. Devices are fetched in pages of 100 through DeviceImple, which
 * delivers each page to the handler as message 1. The handler adds one marker per device and then
 * requests the next page. This repeats until a page comes back empty. Tapping a marker toggles its
 * info window, and tapping the map hides it. The map-type button switches between satellite and
 * normal view by reading its own background resource id through reflection.
 */
package com.garneno.gpsfind.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Device;
import com.garneno.gpsfind.gps.MapType;
import com.garneno.gpsfind.imple.DeviceImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.ui.DiskActivity;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.MapIconUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MoreMonitorFragment extends Fragment{
	private Context mContext;
	private MapView mapView;
	private BaiduMap mBaiduMap;
	private DeviceImple deviceImple;
	private UserImple userImple;
	private MapIconUtil mapUtil;
	/**
	 * Marker whose info window was opened most recently; the marker and map click listeners use it
	 * to close or toggle that window.
	 */
	private Marker lastMarker = null;
	private String currImei = "";
	private View iconView = null;
	private View popUpView;
	/**
	 * Loading page 1 clears the map. Each handled page increments this, so only a load started
	 * from onActivityCreated starts from an empty map.
	 */
	private int pageindex = 1;
	private List<Marker> mkList = new ArrayList<Marker>();
	/**
	 * Whether lastMarker's window is open; the marker click handler flips it to decide between
	 * showing and hiding.
	 */
	private boolean isInfoShow = true; 
	private boolean isDragMap = false; //地图是否被拖动
	private boolean isPhone = false;
	private TextView tvAddre;
	private View myIconLocation;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more_monitor, container, false);
		mContext = getActivity();
		
		mapView = (MapView)view.findViewById(R.id.mapView);
		tvAddre = (TextView)view.findViewById(R.id.txtAddre);
		
		view.findViewById(R.id.mapType).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSwitchMapType(v);
			}
		});
		return view;
	}
	
	/**
	 * The button shows the type it will switch to. With the satellite icon as background, a tap
	 * selects satellite view and swaps the icon to normal, and the reverse. A resource id of 0
	 * from the lookup falls to the normal branch.
	 */
	public void onSwitchMapType(View v){
		int resID = getV7ImageResourceId(v);
		if (resID == R.drawable.map_type_satellite){
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
			v.setBackgroundResource(R.drawable.map_type_normal);
		}else
		{
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
			v.setBackgroundResource(R.drawable.map_type_satellite);
		}
	}
	
	/**
	 * Has to run before loadDevices, since mBaiduMap, userImple and deviceImple are used there and
	 * in the handler.
	 */
	private void initDatas(){
		deviceImple = DeviceImple.getInstance(mContext);
		userImple = UserImple.getInstance(mContext);
		mapUtil = MapIconUtil.getInstance(mContext);
		// Copied once, so selecting another device later does not change which marker opens its
		// window automatically until the fragment is recreated.
		currImei = DiskActivity.currImei;
		//获得地图对象
		mBaiduMap = mapView.getMap();
		//放大级别
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomTo(18);
		mBaiduMap.setMapStatus(mapStatusUpdate);
		mBaiduMap.setOnMarkerClickListener(onMarkerClickListener);
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapPoiClick(MapPoi mapPoi) {
			}
			@Override
			public void onMapClick(LatLng latLng) {
				// Hides the open window and clears isInfoShow, so the next tap on that same marker
				// flips the flag back to true and reopens it.
				if (lastMarker!=null){
					lastMarker.hideInfoWindow();
					isInfoShow = false;
				}
			}
		});
        
	}
	
	/**
     * 获取资源id
     * 通过反射读取控件mBackgroundTintHelper中的mBackgroundResId（背景资源id）
     */
    public static int getV7ImageResourceId(View view) {
        //获取类中所有属性
        Field[] fs = view.getClass().getDeclaredFields();
        // Stays 0 when neither private field is found. Only fields declared directly on the view's
        // runtime class are searched, not those inherited from superclasses.
        int resourceId = 0;
        for (Field field : fs) {
            if (field.getName().equals("mBackgroundTintHelper")) {
                //参数为true表示可以访问私有字段
                field.setAccessible(true);
                try {
                    Object helper = field.get(view);
                    // Holds the tint helper object; mBackgroundResId is searched among the fields
                    // declared on its class.
                    Field[] helperFields = helper.getClass().getDeclaredFields();
                    //遍历tintHelper中所有字段查找mBackgroundResId
                    for (Field helperField : helperFields) {
                        if (helperField.getName().equals("mBackgroundResId")) {
                            helperField.setAccessible(true);
                            //读取背景资源id
                            resourceId = helperField.getInt(helper);
                            Log.d("1111", "Image ResourceId:" + resourceId);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return resourceId;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initDatas();//初始化数据
        //取得设备数据
        pageindex = 1;
        loadDevices(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	private void getLocationByLL(Device dev){
		// Each call inflates a new marker view so every marker gets its own bitmap of icon and
		// name.
		LatLng ll = new LatLng(dev.getNewlat(), dev.getNewlon());
		iconView = LayoutInflater.from(mContext).inflate(R.layout.layout_marker, null);
		ImageView icon_mk = iconView.findViewById(R.id.icon_mk);
		TextView mk_title = iconView.findViewById(R.id.mk_title);
		String isOnline = "offline";
		// Compares lower-cased text here, so "True" and "true" both count as online for the icon.
		if (dev.getIsOnline().toLowerCase().equals("true")){
			isOnline = "online";
		}
		icon_mk.setImageBitmap(mapUtil.getIconByDir(mContext, dev.getDir(), dev.getIcotype(), isOnline));
		mk_title.setText(dev.getGpsname());
		Marker mk = addMapMarker(ll,iconView);
		//传递其它数据
		Bundle bundle = new Bundle();
		bundle.putSerializable("device", dev);
		mk.setExtraInfo(bundle);
		mkList.add(mk);
		// Only the selected device opens its window and becomes lastMarker; the map is centred on
		// it unless isDragMap is set.
		if (currImei.equals(dev.getImei())){
			InfoWindow infoWindow = showInfo(mk.getPosition(),dev);
			mk.showInfoWindow(infoWindow);
			lastMarker = mk;
			if (!isDragMap)panTo(ll);
		}
		
	}
	
	//地图移动
	private void panTo(LatLng point) {
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
		mBaiduMap.setMapStatus(u);
	}
	
	
	//标记事件
	BaiduMap.OnMarkerClickListener onMarkerClickListener = new BaiduMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			//如果点击的是同一个地址，点两次，就关掉窗口
			if (marker.equals(lastMarker)){
				// Trace for one marker A: the first tap shows the window with isInfoShow true. A
				// second tap flips it to false and hides the window. A third tap flips it to true
				// and falls through to show the window again.
				isInfoShow = !isInfoShow;
				if (!isInfoShow){
					marker.hideInfoWindow();
					return true;
				}
			}
			isInfoShow = true;
			Device dev = (Device) marker.getExtraInfo().getSerializable("device");
			InfoWindow infoWindow = showInfo(marker.getPosition(), dev);
					
			//显示信息
			marker.showInfoWindow(infoWindow);
			// Closes the previously open window so at most one marker shows its window after a
			// tap.
			if (lastMarker!=null && !lastMarker.equals(marker)){
				lastMarker.hideInfoWindow();
			}
			lastMarker = marker;
			return true;
		}
	};
	
	//显示弹出窗口
	private InfoWindow showInfo(LatLng ll, Device dev) {
		popUpView = LayoutInflater.from(mContext).inflate(R.layout.popups, null);
		
		String addre = getString(R.string.loading);
		if (!ExampleUtil.isEmpty(dev.getAddre()))addre = dev.getAddre();
		// The address goes to the fragment's fixed txtAddre view, not the popup, so it reflects
		// the marker whose window opened last.
		tvAddre.setText(getString(R.string.addre)+":"+ addre); //显示地址
		((TextView) popUpView.findViewById(R.id.PoiName)).setText(getString(R.string.device_name) + ":"+dev.getGpsname());
		
		//是否在线
		String relTime = "";
		StringBuilder sta = new StringBuilder(" ");
		// Unlike the icon test, this compares exact case; any value other than "True" or "False"
		// shows the nodw text.
		if (dev.getIsOnline().equals("True")) {
			sta.append(getString(R.string.online));

		}else if (dev.getIsOnline().equals("False")) {
			sta.append(getString(R.string.offline));

		} else {
			sta.append(getString(R.string.nodw));
		}
		sta.append(" " + dev.getVol() + "%");
		
		String sDir = mapUtil.getDirectionIcon(dev.getSpeed(), dev.getDir(), dev.getIsOnline());
		String currStr = "";
		try {
			currStr = mapUtil.dateToStr(new Date());
		} catch (Exception e) {
		}
		
		//计算相差时间
		if (!ExampleUtil.isEmpty(currStr)){
			// Elapsed time from itvtime to now, e.g. shown as "(…)" after the speed; it is skipped
			// when formatting the current date fails or diffStr returns empty.
			relTime = mapUtil.diffStr(dev.getItvtime(),currStr);
			if (!ExampleUtil.isEmpty(relTime)){
				relTime = "(" + relTime + ")";
			}
		}
		
		((TextView) popUpView.findViewById(R.id.txtSta)).setText(sta.toString());
		((TextView) popUpView.findViewById(R.id.tvspeed)).setText(getString(R.string.speed)+":" + dev.getSpeed() + "km/h" + relTime);
		((TextView) popUpView.findViewById(R.id.tvdir)).setText(getString(R.string.dir)+":" + sDir);
		((TextView) popUpView.findViewById(R.id.tvsta)).setText(getString(R.string.status)+":" + dev.getStatus());
		
		//输入目前是基站还是wifi
		String[] arrStr = getResources().getStringArray(R.array.location_type_v);
		((TextView) popUpView.findViewById(R.id.tvislac)).setText(getString(R.string.location_type)+":" + arrStr[dev.getIslac()-1]);
		((TextView) popUpView.findViewById(R.id.tvgpstime)).setText(getString(R.string.gpstime)+":" + dev.getGpstime());
		((TextView) popUpView.findViewById(R.id.tvitvtime)).setText(getString(R.string.itvtime) + ":" + dev.getItvtime());

		return new InfoWindow(popUpView, ll, -47);
	}
	
	//添加地图标记
	private Marker addMapMarker(LatLng ll,View v){
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(mapUtil.getViewBitmap(v));
		MarkerOptions markerOptions = new MarkerOptions()
				.position(ll)
				.icon(bitmap)
				.zIndex(9)
				.draggable(true);
		return (Marker) mBaiduMap.addOverlay(markerOptions);
	}
	
	/**
	 * Receives each page of devices from DeviceImple on the thread that created it, which is the
	 * main thread when the fragment is built.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				List<Device> lstDevice = (List<Device>)msg.obj;
				//解析设备gps信息
				for (Device dev : lstDevice){
					//定位显示
					getLocationByLL(dev);
				}
				// Advanced even for an empty page. A non-empty page triggers the next request with
				// isLoading false, so loading ends at the first empty page.
				pageindex++;
				//是否要继续取设置
				if (lstDevice.size()>0){
					loadDevices(false);
				}
			}
		}
	};
	
	//读取设备
	private void loadDevices(boolean isLoading){
		// Marker list and overlays are wiped only for page 1, so later pages add to the markers
		// already shown.
		if (pageindex==1)clearMapAll();
		// For uid 42 on page 3 the query reads
		// "sortID=42&pageindex=3&pagesize=100&mapType=" plus the BAIDU name, asking for positions
		// suited to the Baidu map.
		String query = "sortID="+userImple.getUid() +"&pageindex="+pageindex+"&pagesize="+100+"&mapType="+MapType.BAIDU.toString();
		deviceImple.loadDevices(query, isLoading, handler);
	}
	
	
	//清除所有数据
	private void clearMapAll(){
		// Both are cleared together so mkList never holds markers whose overlays are gone.
		mkList.clear();
		mBaiduMap.clear();
	}
	
}
