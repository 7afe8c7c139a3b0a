/*
 * Holds app parameters that come from the backend. Only the target photo size in KB is used so
 * far. initBackground first seeds targetPhotoSizeKB from the default shared preferences. It then
 * queues a Volley GET whose array reply can overwrite both the field and that preference, so the
 * field has a value before and after the reply. The request returns nothing to the caller, so
 * isInitialized is the only sign of whether the last request succeeded.
 */
package pl.raltanix.slanga.DriveLogic;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parameters {

    /**
     * Size in kilobytes. It holds the preference value after initBackground starts, and the server
     * value once a matching entry arrives.
     */
    public int targetPhotoSizeKB;

    private Context context;

    public boolean isInitialized = false;

    public Parameters(Context context){
        this.context = context;
    }

    /**
     * Load parameters from the backend and store them in shared preferences.
     */
    public void initBackground(String url, RequestQueue queue) {

        //WARTOŚĆ STARTOWA Z USTAWIEŃ, NADPISYWANA PRZEZ ODPOWIEDŹ SERWERA.
        targetPhotoSizeKB = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("target_image_size_KB", context.getString(R.string.target_image_size_KB)));

        String backendUrl = url + "/api/Parameter";
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, backendUrl, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                // Each element is expected to be an object with an integer "id" and a string
                // "value", and only id 4803 is acted on. A malformed element or an unparsable
                // number skips that element alone through the catch below, and the loop goes on to
                // the next one.
                for(int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject obj = response.getJSONObject(i);
                        int id = obj.getInt("id");
                        String value = obj.getString("value");

                        switch(id){
                            case 4803: //target_image_size_KB
                                targetPhotoSizeKB = Integer.parseInt(value);
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                // Stored as the text that the startup read takes back.
                                editor.putString("target_image_size_KB", value);
                                editor.apply();
                                break;

                            default: //NOP
                                break;
                        }

                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }


                }

                // This is set after any successful reply, even an empty array or one with no
                // matching id, so it does not prove the size was updated from the server.
                isInitialized = true;
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                isInitialized = false;
            }
        });

        queue.add(request);
    }
}
