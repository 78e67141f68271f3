/*
 * Fetches one page of starred entries, up to 100 per request, from /oneapi/file under the star tag
 * and delivers them, formatted for display, to an OnListStarListener. The page number and
 * hidden-file flag are fixed by the constructor, while setDirType and the ftype argument of list
 * decide how the type filter is encoded. Entries are decoded with Gson into OneOSFile objects.
 * Each one then gets icon, size and time text and a star mark before the list is handed over with
 * the page counters the server returns.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSListStarAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSListStarAPI.class.getSimpleName();
    /**
     * Page requested; only the constructor sets it, so fetching another page needs a new instance.
     */
    private int page;
    /**
     * Page size; no setter changes it, so every request asks for 100 entries.
     */
    private int num = 100;
    private OnListStarListener onListStarListener;
    private String url;
    /**
     * True by default, which sends ftype as a single string; false switches to the list form built
     * in list.
     */
    private boolean isDirType = true;
    private boolean showAllFiles;

    public OneOSListStarAPI(LoginSession session, int page) {
        super(session);
        this.page = page;
        // Same version rule as for share listing: 5020801 or higher always shows hidden files, and
        // lower versions use the user setting.
        if(Integer.parseInt(session.getDeviceInfo().getVerno()) >= 5020801){
            showAllFiles = true;
        }else{
            showAllFiles = session.getUserSettings().getShowHiddenFiles();
        }
    }

    public void setDirType(boolean flag) {
        isDirType = flag;
    }

    public void setOnListStarListener(OnListStarListener onListStarListener) {
        this.onListStarListener = onListStarListener;
    }

    public void list(String ftype) {
        url = genOneOSAPIUrl("/oneapi/file");
        Map<String, Object> data = new HashMap();
        data.put("page", page);
        data.put("num", num);
        data.put("cmd", "list");
        data.put("show_hidden",showAllFiles?1:0);
        // Example: ftype "pic" with isDirType false sends ["dir","pic"], and "doc" sends
        // ["dir","txt","doc","xls","pdf","ppt"]. "all" is sent as a plain string in either mode,
        // as is any ftype while isDirType is true.
        if (isDirType || "all".equalsIgnoreCase(ftype)) {
            data.put("ftype", ftype);
        } else {
            ArrayList<String> ftypes = new ArrayList<>();
            ftypes.add("dir");
            if ("doc".equals(ftype)) {
                ftypes.add("txt");
                ftypes.add("doc");
                ftypes.add("xls");
                ftypes.add("pdf");
                ftypes.add("ppt");
            } else {
                ftypes.add(ftype);
            }
            data.put("ftype", ftypes);

        }

        // onStart fires after the body is built and before the request is posted.
        if (onListStarListener != null) {
            onListStarListener.onStart(url);
        }

        httpUtils.postJson(url, new RequestBody("star", session, data), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onListStarListener != null)
                    onListStarListener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                if (onListStarListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean resultFlag = jsonObject.getBoolean("result");
                        if (resultFlag) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            int total = dataObject.getInt("total");
                            int pages = dataObject.getInt("pages");
                            // This local page shadows the field, so the listener receives the page
                            // the server reports. total, pages and page must all be present or the
                            // reply becomes a JSON error.
                            int page = dataObject.getInt("page");

                            Type type = new TypeToken<ArrayList<OneOSFile>>() {
                            }.getType();
                            ArrayList<OneOSFile> fileInfoList = new ArrayList<>();
                            // The files text is decoded by Gson and cast to ArrayList.
                            ArrayList<OneOSFile> list = (ArrayList<OneOSFile>) GsonUtils.decodeJSON(dataObject.getString("files"), type);
                            // When isEmpty reports the decoded list empty, the listener still gets
                            // an empty list, never null.
                            if (!EmptyUtils.isEmpty(list)) {
                                for (OneOSFile item : list) {
                                    if (item.isDirectory()) {
                                        item.setIcon(R.drawable.file_icon_folder);
                                        // Folders show no size text.
                                        item.setFmtSize("");
                                        // Folders under either USB root whose names start with
                                        // USBDISK get the label U盘; for example "USBDISK1" becomes
                                        // "U盘1". String.replace swaps every occurrence in the
                                        // name, not just the prefix.
                                        if (item.getPath().startsWith("public/USBDISK") || item.getPath().startsWith("/sata/usbdisk/USBDISK")) {
                                            if (item.getName().startsWith("USBDISK")) {
                                                item.setName(item.getName().replace("USBDISK", "U盘"));
                                            }
                                        }

                                    } else {
                                        item.setIcon(FileUtils.fmtFileIcon(item.getName()));
                                        item.setFmtSize(FileUtils.fmtFileSize(item.getSize()));
                                    }
                                    // Every item, folder or file, gets its time formatted.
                                    item.setFmtTime(FileUtils.fmtTimeByZone(item.getTime()));
                                    // Each entry is marked starred, since it came from the star
                                    // list.
                                    item.setStar(1);
                                    fileInfoList.add(item);
                                }
                            }

                            onListStarListener.onSuccess(url, page, pages, fileInfoList);

                        } else {
                            String strMsg = jsonObject.getJSONObject("error").getString("msg");
                            int errorNo = jsonObject.getJSONObject("error").getInt("code");
                            onListStarListener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        // Malformed replies are reported as ERR_JSON_EXCEPTION with a localized
                        // message.
                        onListStarListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    /**
     * onSuccess receives the server's current page and total page count, so callers can decide
     * whether to fetch more.
     */
    public interface OnListStarListener {
        void onStart(String url);

        void onSuccess(String url, int page, int pages, ArrayList<OneOSFile> fileInfoList);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
