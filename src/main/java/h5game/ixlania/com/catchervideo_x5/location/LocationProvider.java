/*
 * Turns the device's position into a region-and-city string and hands it to a web view's
 * JavaScript. uploadAddress keeps the web view and starts a worker thread. That thread reads the
 * GPS provider's cached fix, reverse-geocodes it with Geocoder and passes the first address to
 * postAddress. When no cached fix exists, a one-shot GPS listener is registered on the UI thread.
 * When a fix arrives, that listener geocodes it and posts the result the same way. postAddress
 * escapes the text and runs the JavaScript call on the UI thread.
 */
package h5game.ixlania.com.catchervideo_x5.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import h5game.ixlania.com.catchervideo_x5.X5WebView;

import java.util.List;
import java.util.Locale;

public class LocationProvider {
    private LocationManager myLocationManager;

    private Activity context;
    private X5WebView web;


    /**
     * Registered only when no cached GPS fix exists. It handles one fix and then unregisters
     * itself.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            List<Address> list = getAddress(location);
            if(list != null && list.size()>0)
                postAddress(list.get(0));
            // Updates are removed even when geocoding returned nothing, so a failed lookup is not
            // retried.
            myLocationManager.removeUpdates(locationListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationProvider(Activity activity){
        this.context = activity;
        // The manager is shared by the cached-fix read, the update request and the listener's own
        // removal.
        myLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    //判断GPS是否开启
    private boolean gpsIsOpen() {
        boolean gpsIsOpen = true;
        if (!myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //判断GPS是否正常启动
            gpsIsOpen = false;
        }

        return gpsIsOpen;
    }

    //判断网络是否开启
    private boolean netWorkIsOpen() {
        boolean netIsOpen = true;
        if (!myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            //判断网络定位是否可用
            netIsOpen = false;
        }

        return netIsOpen;
    }


    public void postAddress(final Address address){
        // The sub-administrative area is preferred, with the locality as fallback. The admin area
        // is prefixed with no separator, so admin "A" and sub-area "B" give "AB". A null part
        // becomes empty, so a fully empty address yields "".
        String subCity = address.getSubAdminArea()==null?address.getLocality():address.getSubAdminArea();
        String adminArea = address.getAdminArea()==null ? "" : address.getAdminArea();
        // 转义后放入JavaScript字符串
        final String city = (adminArea + (subCity == null ? "" : subCity))
                .replace("\\", "\\\\").replace("\"", "\\\"");
        // If uploadAddress has not been called yet, web is null and the address is dropped.
        if(web!=null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Because city was escaped, a quote or backslash inside a place name cannot
                    // end the JavaScript string literal early. No result callback is used.
                    web.evaluateJavascript("AppCall.instance.onPostAddress(\"" + city + "\")", null);
                }
            });
        }

    }

    /**
     * The web view is stored before the thread starts, so a later listener callback can also post
     * to it.
     */
    public void uploadAddress(X5WebView web){
        this.web = web;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is null without fine-location permission or without a cached fix. The
                // address then arrives later through locationListener, if at all.
                Location location =  getLocation();
                List<Address> list = getAddress(location);
                if(list != null && list.size()>0)
                    postAddress(list.get(0));
            }
        }).start();
    }

    /**
     * 根据经纬度获得地址
     * @param location 位置
     */
    private List<Address> getAddress(Location location) {
        Geocoder gc;
        List<Address> result = null;
        if (location != null) {
            try{
                gc = new Geocoder(context, Locale.getDefault());
                // Asks for at most one result. Any exception, such as an unavailable geocoding
                // service, is printed and leaves result null.
                result = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    //获取GPS上一次的缓存位置，没有时请求GPS定位更新
    private Location getLocation(){
        Location location = null;
        //判断定位权限
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without permission, nothing is requested and no address is ever posted.
            return null;
        }
        //设置定位精准度
        Criteria criteria = new Criteria();
        //粗略精度
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // 是否需要支付海拔
        criteria.setAltitudeRequired(false);
        // 是否需要支持方位
        criteria.setBearingRequired(false);
        // 是否允许付费
        criteria.setCostAllowed(true);
        //低耗
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Only the GPS provider's cache is read. The Criteria above are not passed to any call
        // here.
        location = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        //无法获取缓存位置时，请求GPS定位更新
        if(location == null){
            // requestLocationUpdates needs a thread with a Looper, which the plain worker thread
            // lacks, so the request is posted to the UI thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Permission is checked again inside the runnable because
                    // requestLocationUpdates itself requires it.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // A minimum time and distance of 0 let the first fix be delivered as soon
                        // as GPS has one.
                        myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    }
                }
            });
        }
        return location;
    }
}
