/*
 * Shows a grid of feature tiles and opens the screen for the tapped tile, passing along the device
 * currently selected in DiskActivity's static fields. onActivityCreated builds the row list with
 * initData, binds it to the GridView through a SimpleAdapter, and installs a click listener. The
 * listener looks up the tapped row's label and compares it with the same string resources used to
 * build the rows. Each device tile needs a non-empty DiskActivity.currImei. The quit tile is
 * instead handed to the host through the CallQuitSys callback.
 */
package com.garneno.gpsfind.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.gps.MapType;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.ui.BdMapHistoryActivity;
import com.garneno.gpsfind.ui.CommListActivity;
import com.garneno.gpsfind.ui.CommendActivity;
import com.garneno.gpsfind.ui.DeviceInfoActivity;
import com.garneno.gpsfind.ui.DiskActivity;
import com.garneno.gpsfind.ui.FenceActivity;
import com.garneno.gpsfind.ui.GdHistoryActivity;
import com.garneno.gpsfind.ui.GdMapActivity;
import com.garneno.gpsfind.ui.MainActivity;
import com.garneno.gpsfind.ui.MessageOneActivity;
import com.garneno.gpsfind.ui.VoiceActivity;
import com.garneno.gpsfind.utils.ExampleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home页（主页）
 */
public class HomeFragment extends Fragment {
	private GridView gridView;
	/**
	 * Grid rows in display order, each a map with "imgId" (drawable id) and "text" (label); the
	 * click handler reads the label back from here by position.
	 */
	private List<Map<String, Object>> dataList;
	private SimpleAdapter adapter;
	private UserImple userImple;
	
	/**
	 * Supplied by the host through setOnCallQuitSys; it has to be set before the quit tile is
	 * tapped, because the click handler calls onBack on it directly.
	 */
	private CallQuitSys callQuitSys;
	public void setOnCallQuitSys(CallQuitSys callQuitSys) {
	 	this.callQuitSys = callQuitSys;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Looked up through the activity rather than the inflated fragment view, which works only
	    // once that view is attached and while the id is unique in the activity's layout.
	    gridView = getActivity().findViewById(R.id.gridview);
	    userImple = UserImple.getInstance(getActivity());
	    
	    // Must run before the adapter is built, since dataList is created here and the adapter and
	    // click handler both read it.
	    initData();
	    // Binds each row's "imgId" to the R.id.img view and its "text" to the R.id.text view of a
	    // layout_disk_item cell.
	    String[] from = { "imgId", "text" };
		int[] to = { R.id.img, R.id.text };
		adapter = new SimpleAdapter(getActivity(), dataList,
				R.layout.layout_disk_item, from, to);
	    gridView.setAdapter(adapter);
	    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	          Map<String, Object> item=dataList.get(position);
        	  // Tiles are told apart by their label rather than by position, so reordering
        	  // initData's arrays does not change what a tile opens.
        	  String text = item.get("text").toString();
        	  
        	  // Every device tile needs a selected device; with an empty currImei a data_error
        	  // toast is shown and no screen opens.
        	  if(!ExampleUtil.isEmpty(DiskActivity.currImei)){
      				if(text.equals(getString(R.string.icon_monitor))){
      					// GAODE and GOOGLE map types share the Gd screens; any other stored type
      					// opens MainActivity here, or BdMapHistoryActivity for history.
      					if (userImple.getMapType().equals(MapType.GAODE.toString())||
      							userImple.getMapType().equals(MapType.GOOGLE.toString())){
      						Intent intent = new Intent(getActivity(),GdMapActivity.class);
      						intent.putExtra("imei", DiskActivity.currImei);
      						startActivity(intent);
      					}else{
      						Intent intent = new Intent(getActivity(),MainActivity.class);
      						intent.putExtra("imei", DiskActivity.currImei);
      						startActivity(intent);
      					}
      				}else if(text.equals(getString(R.string.icon_voice))){
      					Intent intent = new Intent(getActivity(),VoiceActivity.class);
      					intent.putExtra("imei", DiskActivity.currImei);
      					intent.putExtra("gpsname", DiskActivity.gpsName);
      					startActivity(intent);
      				}else if(text.equals(getString(R.string.icon_history))){
      					if (userImple.getMapType().equals(MapType.GAODE.toString())
      							||userImple.getMapType().equals(MapType.GOOGLE.toString())){
      						Intent intent = new Intent(getActivity(),GdHistoryActivity.class);
      						intent.putExtra("imei", DiskActivity.currImei);
      						intent.putExtra("gpsname", DiskActivity.gpsName);
      						intent.putExtra("latlng", DiskActivity.latlngStr);
      						startActivity(intent);
      					}else{
      						Intent intent = new Intent(getActivity(),BdMapHistoryActivity.class);
      						intent.putExtra("imei", DiskActivity.currImei);
      						intent.putExtra("gpsname", DiskActivity.gpsName);
      						intent.putExtra("latlng", DiskActivity.latlngStr);
      						startActivity(intent);
      					}
      				}else if(text.equals(getString(R.string.icon_fence))){
      					Intent intent = new Intent(getActivity(),FenceActivity.class);
      					intent.putExtra("gpsname", DiskActivity.gpsName);
      					// The fence screen receives oldLatLng, while the history screens get
      					// latlngStr under the same "latlng" key.
      					intent.putExtra("latlng", DiskActivity.oldLatLng);
      					intent.putExtra("imei", DiskActivity.currImei);
      					startActivity(intent);
      				}else if(text.equals(getString(R.string.icon_commend))){
      					Intent intent = new Intent(getActivity(),CommendActivity.class);
      					intent.putExtra("device_type", DiskActivity.device_type);
      					intent.putExtra("imei", DiskActivity.currImei);
      					startActivity(intent);
      				}else if(text.equals(getString(R.string.icon_info))){
      					Intent intent = new Intent(getActivity(),DeviceInfoActivity.class);
      					intent.putExtra("imei", DiskActivity.currImei);
      					startActivity(intent);
      				}else if(text.equals(getString(R.string.icon_message))){
      					Intent intent = new Intent(getActivity(),MessageOneActivity.class);
      					intent.putExtra("imei", DiskActivity.currImei);
      					startActivity(intent);
      				}else if(text.equals(getString(R.string.icon_com_list))){
      					Intent intent = new Intent(getActivity(),CommListActivity.class);
      					intent.putExtra("imei", DiskActivity.currImei);
      					startActivity(intent);
      				}
      			}else{
      				ExampleUtil.showToast(getString(R.string.data_error),getActivity());
      			}
            //回调方法
            if(text.equals(getString(R.string.icon_quit))){
            	callQuitSys.onBack();
            }
	      }
	    });
	}
	
	
    /**
     * Pairs the i-th drawable with the i-th label, e.g. obd_normal with icon_voice. The two arrays
     * must keep the same length and order, as the loop indexes imgNames by imageIds.length.
     */
    void initData(){
        int[] imageIds = new int[]{
        	R.drawable.tracking_normal,
            R.drawable.history_normal,
            R.drawable.electronic_normal,
            R.drawable.command_normal,
            R.drawable.device_normal,
            R.drawable.obd_normal,
            R.drawable.newmessage_normal,
            R.drawable.set_sfcf,
            R.drawable.logout_normal
        };
        String[] imgNames = new String[]{
        	getString(R.string.icon_monitor),
        	getString(R.string.icon_history),
        	getString(R.string.icon_fence),
        	getString(R.string.icon_commend),
        	getString(R.string.icon_info),
            getString(R.string.icon_voice),
        	getString(R.string.icon_message),
        	getString(R.string.icon_com_list),
            getString(R.string.icon_quit)
        };
        dataList = new ArrayList<Map<String, Object>>();
        for(int i = 0;i<imageIds.length;i++){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("imgId",imageIds[i]);
            map.put("text",imgNames[i]);
            dataList.add(map);
        }
    }
	
	//回调接口
    public interface CallQuitSys{
	   public void onBack();
    }
}
