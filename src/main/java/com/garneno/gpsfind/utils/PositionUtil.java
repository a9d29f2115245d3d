/*
 * Converts coordinates between the GPS84, GCJ02 and BD09 systems and measures the distance between
 * two points. Distances use the haversine formula on a sphere of radius EARTH_RADIUS. Only the
 * GPS84-to-GCJ02 path (gps84_To_Gcj02 and the identical transform) applies an offset, and only
 * after isInChina confirms the point is inside a polygon rebuilt from CreateChinaMapLine on every
 * call. gcj_To_Gps84 inverts that offset approximately, bd09_To_Gps84 chains through GCJ02, and
 * the BD09 conversions apply to any point. No method changes object state, so the shared instance
 * from getInstance and separately constructed instances behave the same.
 */
package com.garneno.gpsfind.utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 地图坐标转换
 * <p>
 * 包括 GPS84 / GCJ02 / BD09 坐标体系之间的相互转换，以及两点之间的距离计算 </p>
 */
public class PositionUtil {
	/** 地球半径 **/
	private static final double EARTH_RADIUS = 6378137;
	/**
	 * semiMajorAxis and eccentricitySquared give the radii of curvature that turn the offsets from
	 * transformLat/transformLon, as lengths in semiMajorAxis units, into degrees of latitude and
	 * longitude.
	 */
	static double semiMajorAxis = 6378245.0;
	static double eccentricitySquared = 0.00669342162296594323; 
	static double circleConstant = Math.PI;
	private static PositionUtil positionUtil;
	
	/** 
     *  百度 LBS 坐标类型
     */  
    public final String BAIDU_LBS_TYPE = "bd09ll";  
    /**
     * Scales the coordinates inside the small sine and cosine corrections of the GCJ02/BD09
     * conversions.
     */
    public static final double x_pi = Math.PI * 3000.0 / 180.0;  
    public PositionUtil(){
    }
    
    /**
     * Creates the instance on the first call and returns the same object afterwards; the public
     * constructor still allows other instances.
     */
    public static PositionUtil getInstance(){
    	if(positionUtil==null){
    		positionUtil = new PositionUtil();
    	}
    	return positionUtil;
    }
/**
 * 计算两点之间距离
 * @param lat1
 * @param lng1
 * @param lat2
 * @param lng2
 * @return
 */
public  String getDistance(double lat1, double lng1, double lat2,double lng2) {
    // Haversine: central angle = 2·asin(sqrt(sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2))) in
    // radians, then multiplied by EARTH_RADIUS to give metres.
    double radLat1 = toRadians(lat1);
    double radLat2 = toRadians(lat2);
    double a = radLat1 - radLat2;
    double b = toRadians(lng1) - toRadians(lng2);
    double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
    + Math.cos(radLat1) * Math.cos(radLat2)
    * Math.pow(Math.sin(b / 2), 2)));
    s = s * EARTH_RADIUS;
    // Rounds the metres to four decimal places before formatting.
    s = Math.round(s * 10000) / 10000.0;
    DecimalFormat df = new DecimalFormat("0.0");
    String length = df.format(s) + "m";
    // The unit is picked from the unformatted value, so 999.96 stays below 1000 and prints as
    // "1000.0m", while 1234.5 prints as "1.2km".
    if (s >= 1000) {
    	length = df.format(s / 1000) + "km";
    }
    return length;
}

/**
 * 计算两个GPS 点之间的距离
 * @param lat1
 * @param lng1
 * @param lat2
 * @param lng2
 * @return
 */
public  double getDistanceFloat(double lat1, double lng1, double lat2,double lng2) {
    // Same formula and rounding as getDistance, so a change to one must be copied to the other;
    // this one returns plain metres, e.g. 0.0 for identical points.
    double radLat1 = toRadians(lat1);
    double radLat2 = toRadians(lat2);
    double a = radLat1 - radLat2;
    double b = toRadians(lng1) - toRadians(lng2);
    double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
    + Math.cos(radLat1) * Math.cos(radLat2)
    * Math.pow(Math.sin(b / 2), 2)));
    s = s * EARTH_RADIUS;
    s = Math.round(s * 10000) / 10000.0;
    return s;
}
    
/**
 * 将GPS84 坐标系统数据转换为gcj02 
 * @param gg_lat
 * @param gg_lon
 * @return
 */
public Gps gps84_To_Gcj02(double gg_lat, double gg_lon) {
    // Points for which isInChina returns false come back unchanged, with no offset applied.
    if (!isInChina(gg_lat, gg_lon)) {
        return new Gps(gg_lat, gg_lon);
    }
    // Both series are evaluated on the point shifted by fixed longitude and latitude amounts, not
    // on the raw coordinates.
    double x = gg_lon - 105.0;
    double y = gg_lat - 35.0;
    double dLat = transformLat(x, y);
    double dLon = transformLon(x, y);
    // magic = 1 − e²·sin²φ. dLat is divided by M·π/180 with M = a(1−e²)/magic^1.5, and dLon by
    // N·cos φ·π/180 with N = a/√magic. cos φ stays well above zero because only points inside the
    // polygon reach here, and its highest latitude is about 53.6.
    double radLat = gg_lat / 180.0 * circleConstant;
    double magic = Math.sin(radLat);
    magic = 1 - eccentricitySquared * magic * magic;
    double sqrtMagic = Math.sqrt(magic);
    dLat = (dLat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * circleConstant);
    dLon = (dLon * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * circleConstant);
    double mgLat = gg_lat + dLat;
    double mgLon = gg_lon + dLon;
    return new Gps(mgLat, mgLon);
}

/**
 * gcj02 转 GPS84 
 * @param lat
 * @param lon
 * @return
 */
public Gps gcj_To_Gps84(double lat, double lon) {
    // Approximate inverse: treats the GCJ02 point as if it were GPS84, computes its forward result
    // g, and returns 2·gcj − g, i.e. gcj minus the offset taken at gcj instead of at the unknown
    // original. Outside the polygon transform returns the input, so 2·lat − lat leaves it
    // unchanged.
    Gps gps = transform(lat, lon);
    double longitude = lon * 2 - gps.getWgLon();
    double latitude = lat * 2 - gps.getWgLat();
    return new Gps(latitude, longitude);
}

/**
 * gcj02 转 百度 bd09
 * @param gg_lat
 * @param gg_lon
 * @return
 */
public Gps gcj02_To_Bd09(double gg_lat, double gg_lon) {
    // Converts to polar form (radius z, angle theta about the origin), nudges both slightly by
    // sin/cos terms, converts back, then adds the fixed 0.0065/0.006 shift.
    double x = gg_lon, y = gg_lat;
    double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
    double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
    double bd_lon = z * Math.cos(theta) + 0.0065;
    double bd_lat = z * Math.sin(theta) + 0.006;
    return new Gps(bd_lat, bd_lon);
}

/**
 * 百度BD  坐标系统 转GCJ02
 * @param bd_lat
 * @param bd_lon
 * @return
 */
public Gps bd09_To_Gcj02(double bd_lat, double bd_lon) {
    // Reverses gcj02_To_Bd09 by removing the shift first and applying the nudges with the opposite
    // sign; the nudges are evaluated at the shifted point, so a round trip is close but not exact.
    double x = bd_lon - 0.0065, y = bd_lat - 0.006;
    double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
    double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
    double gg_lon = z * Math.cos(theta);
    double gg_lat = z * Math.sin(theta);
    return new Gps(gg_lat, gg_lon);
}

/**
 * 百度 TO GPS84 百度转原生GPS
 * @param bd_lat
 * @param bd_lon
 * @return
 */
public  Gps bd09_To_Gps84(double bd_lat, double bd_lon) {
    // Two approximate steps in a row, so their errors add.
    Gps gcj02 = bd09_To_Gcj02(bd_lat, bd_lon);
    return gcj_To_Gps84(gcj02.getWgLat(), gcj02.getWgLon());
}



    /** 
     * 判断是否在国内，不在国内则不做偏移 
     * 
     * @param lat 
     * @param lon 
     * @return 在国内边界多边形内时返回 true
     */  
public  boolean isInChina(double lat, double lon) {
	// Rebuilds and reparses the full vertex list on every call, so each conversion costs time
	// linear in the vertex count. Longitude is passed as x and latitude as y to match the
	// "lon,lat" order of the strings.
	List<String> polygonCoordinateList = this.CreateChinaMapLine();
	return IsPtInPoly(lon, lat,polygonCoordinateList.toArray(new String[polygonCoordinateList.size()])); 
    
}

    /** 
     * Gps84 to g02火星坐标系 
     * 
     * @param wgLat 
     * @param wgLon 
     * @return 
     */  
public  Gps transform(double wgLat, double wgLon) {  
    // Same computation as gps84_To_Gcj02; gcj_To_Gps84 depends on this copy, so the two must
    // change together.
    if (!isInChina(wgLat, wgLon)) {  
        return new Gps(wgLat, wgLon);  
    }  
    double x = wgLon - 105.0;  
    double y = wgLat - 35.0;  
    double dLat = transformLat(x, y);  
    double dLon = transformLon(x, y);  
    double radLat = wgLat / 180.0 * circleConstant;  
    double magic = Math.sin(radLat);  
    magic = 1 - eccentricitySquared * magic * magic;  
    double sqrtMagic = Math.sqrt(magic);  
    dLat = (dLat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * circleConstant);  
    dLon = (dLon * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * circleConstant);  
    double mgLat = wgLat + dLat;  
    double mgLon = wgLon + dLon;  
    return new Gps(mgLat, mgLon);  
}  
  
/**
 * 坐标系统之间转换的纬度偏移
 * @param x
 * @param y
 * @return
 */
public  double transformLat(double x, double y) {  
    // Polynomial in x and y plus three sine series; Math.abs inside the square root keeps negative
    // x, i.e. points west of the shift, from producing NaN.
    double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));  
    ret += (20.0 * Math.sin(6.0 * x * circleConstant) + 20.0 * Math.sin(2.0 * x * circleConstant)) * 2.0 / 3.0;  
    ret += (20.0 * Math.sin(y * circleConstant) + 40.0 * Math.sin(y / 3.0 * circleConstant)) * 2.0 / 3.0;  
    ret += (160.0 * Math.sin(y / 12.0 * circleConstant) + 320 * Math.sin(y * circleConstant / 30.0)) * 2.0 / 3.0;  
    return ret;  
}  
  
/**
 * Longitude counterpart of transformLat; its sine series depend only on x, where transformLat's
 * later terms use y.
 */
public double transformLon(double x, double y) {  
    double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));  
    ret += (20.0 * Math.sin(6.0 * x * circleConstant) + 20.0 * Math.sin(2.0 * x * circleConstant)) * 2.0 / 3.0;  
    ret += (20.0 * Math.sin(x * circleConstant) + 40.0 * Math.sin(x / 3.0 * circleConstant)) * 2.0 / 3.0;  
    ret += (150.0 * Math.sin(x / 12.0 * circleConstant) + 300.0 * Math.sin(x / 30.0 * circleConstant)) * 2.0 / 3.0;  
    return ret;  
}

	/**
	 *按照坐标判断点是否在多边形内（射线法）
	 * @param x
	 * @param y
	 * @param poly
	 * @return
	 */
public  boolean IsPtInPoly(double x, double y, String[] poly){
		// Fewer than three vertices cannot enclose an area, so the answer is false whatever the
		// point.
		int N = poly.length;
		if (N<3){
			return false;
		}
		int intersectCount = 0;//cross points count of x
		double p1x = 0, p1y = 0;//neighbour bound vertices
		double p2x = 0, p2y = 0;
		for (int i = 0; i < N; i++){//check all edges
			// Each vertex must be a "x,y" string; a missing comma or a non-numeric part throws
			// while parsing instead of returning false.
			String[] vertex = poly[i].split(",");
			// The last edge joins the final vertex back to vertex 0 so the polygon is closed
			// without repeating the first vertex in the list.
			if (i == N - 1){//vertex N and vertex N+1 are the same,vertex N+1=vertex0
				p1x= Double.parseDouble(vertex[0]);
				p1y= Double.parseDouble(vertex[1]);
				vertex = poly[0].split(",");
				p2x= Double.parseDouble(vertex[0]);
				p2y= Double.parseDouble(vertex[1]);
			}else{
				p1x= Double.parseDouble(vertex[0]);
				p1y= Double.parseDouble(vertex[1]);
				vertex = poly[i + 1].split(",");
				p2x= Double.parseDouble(vertex[0]);
				p2y= Double.parseDouble(vertex[1]);
			}

			// The half-open range counts a vertex shared by two edges only once, and an edge with
			// p1y == p2y never passes, so horizontal edges add no crossings.
			if ( ((y >= p1y) && (y < p2y)) || ((y >= p2y) && (y < p1y)) ){//if y is between the start point and end point of the line
				if ( Math.abs(p1y - p2y) > 0 ) {//exclude parallel
					// Linear interpolation of the edge's x at height y; for edge (0,0)–(2,2) and y
					// = 1 it gives px = 0 − (−2)(−1)/(−2) = 1.
					double px = p1x - (p1x - p2x) * (p1y - y) / (p1y - p2y);//calculate the cross point (px,y)
					// Counts only crossings strictly to the left, i.e. along a ray cast leftward;
					// a crossing exactly at px == x is not counted.
					if ( px < x ) {//only count intersect cases on the left of the testing point
						intersectCount++;
					}
				}
			}
		}
		// An odd count means inside. For a square around the point, only its left side lies left
		// of the point, so the count is 1.
		return (intersectCount % 2 == 0) ? false : true ;//odd -- inside, even -- outside;

	}
/**
 * Consecutive entries form the polygon's edges and the last one joins back to the first, so order
 * matters and "lon,lat" order is required. A fresh list is returned each time, so a caller that
 * changes it affects no other call.
 */
public  List<String> CreateChinaMapLine() {
    List<String> list = new ArrayList<String>();
    list.add("124.326919,39.841287");
    list.add("124.630475,40.230192");
    list.add("124.980023,40.420289");
    list.add("125.053612,40.458947");
    list.add("125.028316,40.520401");
    list.add("125.331871,40.63438");
    list.add("125.456053,40.61861");
    list.add("126.042467,40.901897");
    list.add("126.888743,41.73411");
    list.add("127.367072,41.437131");
    list.add("128.148958,41.347076");
    list.add("128.323732,41.568524");
    list.add("128.112163,41.961089");
    list.add("128.995233,41.99541");
    list.add("129.418371,42.378521");
    list.add("129.841509,42.41943");
    list.add("130.080674,42.90824");
    list.add("130.65099,42.364879");
    list.add("130.503812,42.637157");
    list.add("131.147717,42.867653");
    list.add("131.313293,43.366337");
    list.add("131.386882,43.967324");
    list.add("131.202909,44.798523");
    list.add("131.938801,45.190155");
    list.add("133.024241,44.916296");
    list.add("134.385641,47.183241");
    list.add("134.845574,47.670159");
    list.add("134.73519,48.066299");
    list.add("135.250314,48.434915");
    list.add("133.079433,48.115602");
    list.add("132.453925,47.76948");
    list.add("131.221306,47.707427");
    list.add("130.85336,48.078629");
    list.add("130.908552,48.825163");
    list.add("128.093766,49.632427");
    list.add("125.830898,53.063643");
    list.add("123.420852,53.60326");
    list.add("120.661258,53.240599");
    list.add("119.906969,52.584436");
    list.add("120.698052,52.494695");
    list.add("120.734847,52.05456");
    list.add("119.023898,50.296998");
    list.add("119.263063,50.143545");
    list.add("117.956855,49.560675");
    list.add("116.889812,49.858941");
    list.add("115.47322,48.078629");
    list.add("115.988344,47.607987");
    list.add("116.797825,47.76948");
    list.add("117.349744,47.520821");
    list.add("117.901663,47.905734");
    list.add("118.508774,47.893363");
    list.add("118.545569,47.86861");
    list.add("119.888571,46.843488");
    list.add("119.796585,46.590415");
    list.add("119.005501,46.717101");
    list.add("117.791279,46.526961");
    list.add("117.404936,46.310656");
    list.add("116.797825,46.323404");
    list.add("116.282701,45.798295");
    list.add("114.700534,45.384961");
    list.add("113.670285,44.759212");
    list.add("112.161707,45.04687");
    list.add("111.444212,44.298587");
    list.add("111.959336,43.767669");
    list.add("110.082812,42.569199");
    list.add("107.543985,42.39216");
    list.add("105.115542,41.609961");
    list.add("100.405834,42.596391");
    list.add("96.560799,42.772848");
    list.add("91.188788,45.203163");
    list.add("89.992964,47.893363");
    list.add("87.969261,49.115857");
    list.add("86.847026,49.055436");
    list.add("85.724791,48.201769");
    list.add("85.301653,47.05766");
    list.add("83.167567,47.23339");
    list.add("82.284497,45.52739");
    list.add("82.652442,45.177144");
    list.add("81.769372,45.346053");
    list.add("79.911245,44.890145");
    list.add("80.702329,43.20505");
    list.add("80.003232,42.077702");
    list.add("77.096459,41.05527");
    list.add("76.158197,40.369298");
    list.add("75.753456,40.594072");
    list.add("74.925578,40.48178");
    list.add("73.803343,39.605094");
    list.add("73.637767,39.291284");
    list.add("73.913726,38.457149");
    list.add("74.612824,38.500536");
    list.add("74.999167,37.31988");
    list.add("77.924337,35.325072");
    list.add("78.273886,34.598061");
    list.add("79.101764,34.293224");
    list.add("78.770613,33.987267");
    list.add("79.230545,32.472038");
    list.add("78.880997,32.59672");
    list.add("78.421064,32.425237");
    list.add("78.844202,31.18404");
    list.add("81.180659,29.990271");
    list.add("81.71418,30.34198");
    list.add("86.092737,27.935542");
    list.add("88.760345,27.951881");
    list.add("88.99951,27.197728");
    list.add("89.845786,28.098817");
    list.add("91.538337,27.772017");
    list.add("92.108653,26.769165");
    list.add("93.893191,26.851709");
    list.add("95.916893,28.115131");
    list.add("97.223102,27.690161");
    list.add("97.609445,28.375809");
    list.add("98.363734,27.427807");
    list.add("98.73168,26.653501");
    list.add("97.646239,24.702995");
    list.add("97.627842,23.842845");
    list.add("98.658091,23.944344");
    list.add("98.970845,23.045009");
    list.add("99.449174,22.89168");
    list.add("99.21001,21.96805");
    list.add("99.982696,21.933723");
    list.add("100.166669,21.366121");
    list.add("101.086534,21.589991");
    list.add("101.730439,21.055576");
    list.add("101.969604,21.31441");
    list.add("101.804028,22.190972");
    list.add("102.53992,22.53323");
    list.add("103.956512,22.447745");
    list.add("105.465091,23.130116");
    list.add("107.819945,21.435041");
    list.add("108.408658,20.588528");
    list.add("108.243082,17.791978");
    list.add("110.101209,14.556493");
    list.add("109.82525,10.162358");
    list.add("108.151096,6.074665");
    list.add("109.604482,3.416913");
    list.add("113.136763,3.712694");
    list.add("115.362836,6.737258");
    list.add("117.404936,9.505473");
    list.add("119.318255,14.574413");
    list.add("120.164531,19.12633");
    list.add("122.059452,21.693198");
    list.add("122.813741,24.686186");
    list.add("124.230333,28.457139");
    list.add("124.855841,32.721228");
    list.add("124.230333,36.56674");
    list.add("124.487895,39.59086");
    return list;
}

/**
 * Double 转弧度 
 * @param d
 * @return
 */
private  double toRadians(double d) {  
    // Matches Math.toRadians up to rounding.
    return d * Math.PI / 180D;
}

}
