package org.sytavik.wbpalmstar.plugin.uexdataanalysis.event;

import org.json.JSONObject;

/**
 * An event of the app's usage report: read from and written to the report's JSON.
 */
public interface IAppEvent {

	void initWithJSONObject(JSONObject jsonObject) throws Exception;

	JSONObject toJSONObject();
}
