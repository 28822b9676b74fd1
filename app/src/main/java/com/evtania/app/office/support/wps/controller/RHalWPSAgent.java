/*
 * Bound service that answers the WPS office agent's queries through an OfficeServiceAgent binder.
 * getClients reports one client as a JSON array naming the OfficeServiceClient intent filter and
 * this app's package name with full access. When mIsValidPackageName is false, it reports an empty
 * array instead.
 */
package com.evtania.app.office.support.wps.controller;

import android.os.Binder;
import android.os.RemoteException;

import cn.wps.moffice.agent.OfficeServiceAgent;

import com.evtania.app.service.AbstractBinderService;

public class RHalWPSAgent extends AbstractBinderService {

    public static final String INTENT_FILTER = "cn.wps.moffice.client.OfficeServiceClient";

    private static final String JSON_DATA_EMPTY = "[]";

    /**
     * Nothing in this class changes this flag, so it stays true and getClients takes the JSON
     * branch.
     */
    private boolean mIsValidPackageName = true;

    @Override
    protected Binder getBinder() {
        return new OfficeServiceAgent.Stub() {
            @Override
            public int getClients(String[] outClientsInfo, int[] outClientCount) throws RemoteException {

                // The count is written through the caller's one-element out array before either
                // branch runs.
                outClientCount[0] = 1;
                if (mIsValidPackageName) {
                    outClientsInfo[0] = "[" + "{" + "\"name\" : \"" + INTENT_FILTER + "\"," + "\"type\" : \"Package-ID\"," + "\"id\" : \""
                            + getApplicationContext().getPackageName() + "\", \"Security-Level\" : " + "\"Full-access\"," + " \"Authorization\"  : \"YOUR_WPS_AUTHORIZATION\"" + " }," + "]";
                } else {
                    outClientsInfo[0] = JSON_DATA_EMPTY;
                }

                return 0;
            }

            @Override
            public boolean isValidPackage(String client, String manifestHash) throws RemoteException {
                // Every client and manifest hash is accepted.
                return true;
            }

        };
    }


}
