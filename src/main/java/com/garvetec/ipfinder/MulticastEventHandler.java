/*
 * Callback that receives each server hello's SNR, IP, version and product strings.
 */
package com.garvetec.ipfinder;

public interface MulticastEventHandler {
    public void gotNewServerHello(String sSNR, String sIP, String sVersion, String sProduct);
}
