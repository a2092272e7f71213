/*
 * Callback contract through which HttpGetRequest hands its response back.
 */
package velsarex.digital.signage.utils;

interface ClientReceivered {
    void onResponseReceived(Object response);

}
