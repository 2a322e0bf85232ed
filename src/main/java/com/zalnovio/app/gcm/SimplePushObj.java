/*
 * Holds a push message id and text with two flags, and converts it to and from a flat JSON string.
 * toJSONString writes the flags as the strings "true" and "false", and jsonStringToObj reads them
 * back by comparing without regard to case, so an object keeps its values through a round trip.
 */
package com.zalnovio.app.gcm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a simple push message
 */
public class SimplePushObj {
    private String id;
    private String message;
    /**
     * Boxed, but the only constructor fills them from primitive booleans, so they are never null.
     */
    private Boolean isExtraData;
    private Boolean isRichPushedShowed;

    public SimplePushObj(String id, String message, boolean extraData, boolean isRichPushedShowedAlready)
    {
        this.id = id;
        this.message = message;
        isExtraData = extraData;
        isRichPushedShowed = isRichPushedShowedAlready;
    }

    public String toJSONString()
    {
        JSONObject o = new JSONObject();

        try
        {
            // Add id
            o.put("id", getId());

            // Add message
            o.put("message", getMessage());

            // Add isExtraData
            o.put("isExtraData", getExtraData() ? "true" : "false");

            // Add isRichPushShowed
            o.put("isRichPushedShowed", getIsRichPushedShowed() ? "true" : "false");

            return o.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // An empty string tells the caller that building the JSON failed.
        return "";
    }

    /**
     * Returns null if the string is not valid JSON or any of the four keys is missing, because
     * getString throws for a missing key. A flag is set only when its value equals "true" ignoring
     * case, so "1" or "yes" give false.
     */
    public static SimplePushObj jsonStringToObj(String jsonString)
    {
        SimplePushObj obj = null;

        try {
            JSONObject o = new JSONObject(jsonString);

            String id = o.getString("id");
            String message = o.getString("message");
            boolean isExtraData = o.getString("isExtraData").equalsIgnoreCase("true");
            boolean isRichPushedShowed = o.getString("isRichPushedShowed").equalsIgnoreCase("true");

            obj = new SimplePushObj(id, message, isExtraData, isRichPushedShowed);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return obj;
    }


    public String getId() {
        return id;
    }

    public Boolean getExtraData() {
        return isExtraData;
    }

    public Boolean getIsRichPushedShowed()
    {
        return isRichPushedShowed;
    }

    public String getMessage() {
        return message;
    }


}
