// Stand-in for the payment gateway client library: the transport that posts a form and returns the reply text.
package com.ixrenor.paynet.processing.client;

import com.ixrenor.paynet.processing.exception.ConnectionIOException;
import com.ixrenor.paynet.processing.exception.ConnectionTimeoutException;

import java.util.Map;

public interface IClientHttpService {

    String doPost(String aUrl, Map<String, String> aParameters) throws ConnectionIOException, ConnectionTimeoutException;
}
