// Stand-in for the hybrid engine's shared JSON helper (the engine can't be had).
package org.sytavik.wbpalmstar.engine;

import com.google.gson.Gson;

public class DataHelper {

    public static Gson gson = new Gson();
}
