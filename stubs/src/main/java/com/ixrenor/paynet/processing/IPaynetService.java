// Stand-in for the payment gateway client library: the gateway's order calls.
package com.ixrenor.paynet.processing;

import com.ixrenor.paynet.processing.exception.ProcessingException;
import com.ixrenor.paynet.processing.exception.RequestValidationException;
import com.ixrenor.paynet.processing.request.SaleRequest;
import com.ixrenor.paynet.processing.request.StatusRequest;
import com.ixrenor.paynet.processing.request.reader.ReaderAuthRequest;
import com.ixrenor.paynet.processing.request.reader.ReaderEmvAdviceRequest;
import com.ixrenor.paynet.processing.request.reader.ReaderSaleRequest;
import com.ixrenor.paynet.processing.response.AsyncResponse;
import com.ixrenor.paynet.processing.response.StatusResponse;

public interface IPaynetService {

    AsyncResponse sale(long aEndPointId, SaleRequest aRequest) throws ProcessingException, RequestValidationException;

    AsyncResponse readerSale(long aEndPointId, ReaderSaleRequest aRequest) throws ProcessingException, RequestValidationException;

    AsyncResponse readerPreAuthorize(long aEndPointId, ReaderAuthRequest aRequest) throws ProcessingException, RequestValidationException;

    AsyncResponse emvAdvice(long aEndPointId, ReaderEmvAdviceRequest aRequest) throws ProcessingException, RequestValidationException;

    StatusResponse getStatus(long aEndPointId, StatusRequest aRequest) throws ProcessingException, RequestValidationException;
}
