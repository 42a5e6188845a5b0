/*
 * Wraps a Volley request queue for the server's login, rank, daily-total and score-history calls,
 * and for loading avatar images. The constructor picks a local user store according to the device
 * model and fills loginUser with the uid, URL-encoded names, token and avatar. Later calls read
 * loginUser to build query parameters through MakeUrl. Each public request checks connectivity
 * first and shows a toast instead of sending when offline. JSON responses are copied into
 * caller-supplied objects or lists, then reported through ResultCodeLisenter as 0 for success or
 * -1 for any failure. Requests are tagged with the context so cancelAllRequest can drop them
 * together.
 */
package com.dralatro.susuan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dream.readdata.UserInfo;
import com.dream.readdata.UserInfoDb;
import com.dralatro.provider.UserDbSearch;
import com.dralatro.provider.mhc.info.UserBaseInfo;
import com.dralatro.susuan.bean.ChapterScore;
import com.dralatro.susuan.bean.LoginUser;
import com.dralatro.susuan.bean.TotalInfo;
import com.dralatro.susuan.bean.UserInfos;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyUtil {
	private Toast mToast;
	private Context mCtx;
	private RequestQueue mQueue;
	private ImageLoader mImageLoader;
	private LoginUser loginUser;
	/**
	 * Result of getMachineType. -1 selects the UserInfoDb user store and sends rank
	 * chapter/knowledge as given; any other value selects UserDbSearch and URL-encodes them.
	 */
	private int mMachineType;
	private static final String NETWORK_ERROR = "请先检查网络连接!";
	/**
	 * Reuses one Toast, so repeated messages replace the visible text instead of queuing new
	 * toasts.
	 */
	public void showToast(String str) {
		if (mToast == null) {
			mToast = Toast.makeText(mCtx, str, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(str);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
	
	public void cancelToast(){
		if (mToast != null) {
			mToast.cancel();
		}
	}
	
	//判断是否有网络
	public boolean _isNetworkAvailable() {
        if (!isNetworkAvailable(mCtx)) {
            Log.e("tt", "network is not available");
            return false;
        }
        return true;
    }	
	
    /**
     * Returns true only when an active network exists and reports both available and connected;
     * with no active network it returns false.
     */
    public boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()
                && activeNetInfo.isConnected()) {
            return true;
        }
        return false;
    }
	
	
	
    /**
     * Server host and port, taken from the susuan.server system property when set and otherwise
     * from the built-in default. MakeUrl prefixes every URL with this and ProgNAME.
     */
    public static final String IP = System.getProperty("susuan.server", "practice.example:8090");
    public static final String ProgNAME = "Susuanlianxi";
	public VolleyUtil(Context mContext) {
		mQueue = Volley.newRequestQueue(mContext);
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());//第二个参数是一个接口，决定了我们也可以维护自己的缓存
		mCtx = mContext;
		loginUser = new LoginUser();
		// Must be set before the branch below, because the model decides which local store
		// supplies the logged-in user.
		mMachineType = getMachineType();
		if (mMachineType == -1) {
			UserInfoDb userInfoDb = new UserInfoDb(mContext);
			UserInfo userInfo = userInfoDb.getUserInfo();
			// With no stored user, loginUser stays as newly constructed.
			if (userInfo != null) {
				loginUser.setUid(userInfo.uid);
				try {
					// Names are URL-encoded here once because MakeUrl concatenates query values
					// unchanged.
					loginUser.setRealName(URLEncoder.encode(userInfo.realName, "UTF-8"));
					loginUser.setGradeStr(URLEncoder.encode(userInfo.gradeStr, "UTF-8"));
					// URLEncoder.encode throws on null, so a missing school becomes an empty
					// string before encoding.
					if (userInfo.schoolStr == null) {
						userInfo.schoolStr = "";
					}
					loginUser.setSchoolStr(URLEncoder.encode(userInfo.schoolStr, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}	
				loginUser.setToken(userInfo.token);
				loginUser.setAvatar(userInfo.avatar);
			}
		} else {
			// Same mapping from the other store, where the school is schoolName and the avatar is
			// photoUri.
			UserDbSearch search = UserDbSearch.getInstance(mContext);
			UserBaseInfo userInfo = search.getUserInfo();
			if (userInfo != null) {
				loginUser.setUid(userInfo.uid);
				try {
					loginUser.setRealName(URLEncoder.encode(userInfo.realName, "UTF-8"));
					loginUser.setGradeStr(URLEncoder.encode(userInfo.gradeStr, "UTF-8"));
					if (userInfo.schoolName == null) {
						userInfo.schoolName = "";
					}
					loginUser.setSchoolStr(URLEncoder.encode(userInfo.schoolName, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}	
				loginUser.setToken(userInfo.token);
				loginUser.setAvatar(userInfo.photoUri);
			}
		}
	}
	
	public LoginUser getLoginUser(){
		return loginUser;
	}
	
	/**
	 * Reads Build.MODEL by reflection, removes every "Dralatro_" and surrounding spaces, then
	 * returns the index of the first 'G'. If there is no 'G' it returns the index of the first
	 * 'T', and -1 if neither occurs. For example, "Dralatro_G12" gives "G12" and 0, "XT5" gives 1,
	 * and "ABC" gives -1. Any reflection failure falls back to "G12", so it yields 0.
	 */
	private int getMachineType(){
		String machineModel = "";
		try {
			Field fld = Build.class.getField("MODEL");
			machineModel = (String) fld.get(null);
			machineModel = machineModel.replace("Dralatro_", "");
			machineModel = machineModel.trim();
		} catch (Exception e) {
			machineModel = "G12";
		}
		int index = machineModel.indexOf("G");
		if (index == -1) {
			index = machineModel.indexOf("T");
		}
		return index;
	}
	/**
     * @category 用户数据验证接口
     */	
	public void getLoginInfo(final ResultCodeLisenter listener){
		// When offline, only a toast is shown and the listener is never called, here and in the
		// other request methods. Callers must not wait on a result.
		if(!_isNetworkAvailable()){
			showToast(NETWORK_ERROR);
			return;
		}
		HashMap<String, Object> paras = new HashMap<String,Object>();
		if(loginUser != null){
			paras.put("action", "login");
			paras.put("uid", String.valueOf(loginUser.getUid()));
			paras.put("real_name", loginUser.getRealName());
			paras.put("school", loginUser.getSchoolStr());
			paras.put("grade", loginUser.getGradeStr());
			// The values go into a HashMap, so their order in the query string is unspecified. The
			// token appears in the real URL and is masked only in the log.
			paras.put("access_token", loginUser.getToken());
			paras.put("avatar", loginUser.getAvatar());	
		}
		String url = MakeUrl.makeURL(new String[]{"login"},paras);
		getLoginInfo(url,listener);
	}
	
	
	/**
	 * Success means the body parses as a JSON object with no "errno" key. An errno body,
	 * unparsable JSON or a network error all report -1.
	 */
	private void getLoginInfo(String url,final ResultCodeLisenter listener){
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d("TAG", response);
						try {
							JSONObject jsonObj = new JSONObject(response);
							if (jsonObj != null && jsonObj.opt("errno") == null) {
								if(listener != null){
									listener.onResult(0);
								}
							} else if(listener != null){
								listener.onResult(-1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if(listener != null){
								listener.onResult(-1);
							}
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("TAG", "onErrorResponse ERROR");
						if(listener != null){
							listener.onResult(-1);
						}
					}
				});
		// Tagging with the context lets cancelAllRequest remove this request together with the
		// others made by this instance.
		stringRequest.setTag(mCtx);
		mQueue.add(stringRequest);
	}

	
	/**
     * @category 排行榜接口，传递成绩信息，获取排名信息
     */	
	
	public void getRankInfo(int score,String chapter,String knowledge,final UserInfos current,final List<UserInfos> users,final ResultCodeLisenter listener){
		if(!_isNetworkAvailable()){
			showToast(NETWORK_ERROR);
			return;
		}
		HashMap<String, Object> paras = new HashMap<String,Object>();
		paras.put("action", "rank");
		paras.put("uid", loginUser.getUid());
		paras.put("score", score);	
		// For machine type -1, chapter and knowledge must already be URL-safe, since MakeUrl adds
		// them as given.
		if (mMachineType == -1) {
			paras.put("chapter", chapter);
			paras.put("knowledge", knowledge);
		} else {
			try {
				paras.put("chapter", URLEncoder.encode(chapter, "UTF-8"));
				paras.put("knowledge", URLEncoder.encode(knowledge, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		String url = MakeUrl.makeURL(new String[]{"rank"}, paras);
		getRankInfo(url,current,users,listener);
	}
	
	private void getRankInfo(String url, final UserInfos current,final List<UserInfos> users,final ResultCodeLisenter listener) {
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d("TAG--getRankInfo", response);
						String str = "";
						// The list is emptied as soon as any response arrives, so on errno or a
						// parse failure the caller's list ends up empty rather than stale.
						users.clear();
						try {
							JSONObject jsonObj = new JSONObject(response);
							if (jsonObj.opt("errno") == null) {
								// 当前用户信息
								int rank = jsonObj.getInt("user_rank");
								int score = jsonObj.getInt("user_score");
								int maxScore = jsonObj.getInt("max_score");
								int maxRank = jsonObj.getInt("max_rank");
								String current_name = jsonObj.getString("user_name");
								String current_avatar = jsonObj.getString("user_avatar");
								String current_time = jsonObj.getString("upload_time");
								String current_school = jsonObj.getString("user_school");							
								// str only feeds the System.out summary printed below and is not
								// returned.
								str += "姓名：" + current_name + "  \t" + "时间：" + current_time + "\n";
								str += "本次分数：" + score + "  \t" + "历史最高分数：" + maxScore + "\n";
								str += "本次排名：" + rank + "  \t" + "历史最高排名：" + maxRank + "\n";
								current.setName(current_name);
								current.setAvatar(current_avatar);
								current.setScore(score);
								current.setMaxScore(maxScore);
								current.setRank(rank);
								current.setMaxRank(maxRank);
								// The uid comes from loginUser, not from the response.
								current.setUid(loginUser.getUid());
								current.setTime(current_time);
								current.setSchool(current_school);
								// 排名用户信息
								JSONArray rankArray = jsonObj.getJSONArray("top_rank");
								for (int i = 0; i < rankArray.length(); i++) {
									JSONObject obj = rankArray.getJSONObject(i);
									// A malformed entry is skipped without failing the call, but
									// its position still uses up a rank. If entry 1 of entries
									// 0..2 fails, the list holds ranks 1 and 3.
									try {
										int uid = obj.getInt("uid");
										String name = obj.getString("name");
										String avatar = obj.getString("avatar");
										int points = obj.getInt("points");
										// The value is unused, yet a missing upload_time throws
										// and skips the entry.
										obj.getString("upload_time");
										String school = obj.getString("school");
										// Rank is the 1-based array position, so the order of
										// top_rank defines the ranking.
										UserInfos user = new UserInfos(uid,name,avatar,i + 1,points,school);
										users.add(user);					
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								System.out.println(str);
								if(listener != null){
									listener.onResult(0);
								}
							} else if(listener != null){
								listener.onResult(-1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if(listener != null){
								listener.onResult(-1);
							}
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("TAG", "ERROR");
						if(listener != null){
							listener.onResult(-1);
						}
					}
				});
		stringRequest.setTag(mCtx);
		mQueue.add(stringRequest);
	}
	
	
	/**
     * @category 今日练习人数
     */
	public void getTodayTotal(final TotalInfo total,final ResultCodeLisenter listener){
		if(!_isNetworkAvailable()){
			showToast(NETWORK_ERROR);
			return;
		}
		HashMap<String, Object> paras = new HashMap<String,Object>();
		paras.put("action", "population");
		String url = MakeUrl.makeURL(new String[]{"total"},paras);
		getTodayTotal(url,total,listener);
	}
	
	private void getTodayTotal(String url,final TotalInfo total,final ResultCodeLisenter listener){
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d("TAG", response);
						try {
							JSONObject jsonObj = new JSONObject(response);
							if (jsonObj.opt("errno") == null) {
								// Both keys are read before total is touched, so a missing one
								// leaves total unchanged and reports -1.
								String today_time = jsonObj.getString("today_time");
								int total_number = jsonObj.getInt("total_number");
								total.setToday(today_time);
								total.setTotal(total_number);
								if(listener != null){
									listener.onResult(0);
								}
							} else if(listener != null){
								listener.onResult(-1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if(listener != null){
								listener.onResult(-1);
							}
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("TAG", "ERROR");
						if(listener != null){
							listener.onResult(-1);
						}
					}
				});
		stringRequest.setTag(mCtx);
		mQueue.add(stringRequest);
	}	
	
	/**
     * @category 得到个人所有分数信息
     */
	
	public void getUserAllScore(final List<ChapterScore> chapterScores,final ResultCodeLisenter listener){
		if(!_isNetworkAvailable()){
			showToast(NETWORK_ERROR);
			return;
		}
		HashMap<String, Object> paras = new HashMap<String, Object>();
		paras.put("action", "allscore");
		paras.put("uid", loginUser.getUid());
		String url = MakeUrl.makeURL(new String[] { "allscore" }, paras);
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d("TAG", response);
						// Cleared on every response, so a failed response leaves an empty list.
						chapterScores.clear();
						try {
							JSONObject jsonObj = new JSONObject(response);
							if (jsonObj.opt("errno") == null) {							
								JSONArray scoreArray = jsonObj.getJSONArray("scorelist");
								for (int i = 0; i < scoreArray.length(); i++) {
									JSONObject obj = scoreArray.getJSONObject(i);
									try {
										// Here uid is read as a string, unlike the integer uid in
										// rank entries. An entry missing any field is skipped on
										// its own while the others are kept.
										String uid = obj.getString("uid");
										String chapter = obj.getString("chapter");
										String knowledge = obj.getString("knowledge");
										int points = obj.getInt("points");
										String time = obj.getString("upload_time");
										ChapterScore cs = new ChapterScore(uid,chapter,knowledge,points,time);
										chapterScores.add(cs);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if(listener != null){
									listener.onResult(0);
								}
							} else if(listener != null){
								listener.onResult(-1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if(listener != null){
								listener.onResult(-1);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("TAG", "ERROR");
						if(listener != null){
							listener.onResult(-1);
						}
					}
				});
		stringRequest.setTag(mCtx);
		mQueue.add(stringRequest);
	}
	
	
	
	//显示头像
	public void getAvatar(final String url,final ImageView imageView,final ResultCodeLisenter listener){
		// Width and height 0 ask Volley not to scale the decoded image. RGB_565 uses 2 bytes per
		// pixel instead of 4.
		ImageRequest imageRequest = new ImageRequest(url,new Response.Listener<Bitmap>() {
		            @Override  
		            public void onResponse(Bitmap response) {		
		            	// The bitmap is applied only if the view's tag still equals this url or is
		            	// the string "ture". A view whose tag has changed since the request
		            	// ignores the late image, yet the listener still gets 0.
		            	if (url.equals(imageView.getTag()) || "ture".equals(imageView.getTag())) {
		            		imageView.setImageBitmap(response);
						}
		            	if(listener != null){
							listener.onResult(0);
						}
		            }
		        }, 0, 0, Bitmap.Config.RGB_565,new Response.ErrorListener() {
		        	
		            @Override  
		            public void onErrorResponse(VolleyError error) {
		            	if(listener != null){
							listener.onResult(-1);
						} 		            	
		            }
		        });		
		imageRequest.setTag(mCtx);
		mQueue.add(imageRequest);
	}
	
	/**
	 * Goes through the shared ImageLoader and BitmapCache. The default resource shows while
	 * loading and the error resource on failure, and no result callback is made.
	 */
	public void getAvatar(final String url,final ImageView imageView,int defaultImageResId, int errorImageResId){
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, defaultImageResId, errorImageResId);
		mImageLoader.get(url,listener);
	}

	
	//取消所有请求
	public void cancelAllRequest(){
		// Cancels queued or in-flight requests tagged with mCtx, as the login, rank, total, score
		// and avatar ImageRequest calls are.
		mQueue.cancelAll(mCtx);
	}
	
    /**
     * @category 返回码监听
     */
	public interface ResultCodeLisenter {
		/**
		 * 0 reports success and -1 any failure. Volley delivers these calls on its response
		 * thread, which is the main thread by default.
		 */
		public void onResult(int resultCode);
	}
}
