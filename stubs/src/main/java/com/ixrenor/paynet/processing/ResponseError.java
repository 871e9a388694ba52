// Stand-in for the payment gateway client library: error kinds of a gateway reply.
package com.ixrenor.paynet.processing;

public enum ResponseError {
    INTERNAL_ERROR
}
