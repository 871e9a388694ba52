/*
 * Channel-scoped request for iretail/catalog/download-actual-zip with no extra fields; its reply
 * type, set in the constructor, is BinaryResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.BinaryResponse;

@PipoRequestCommand(url = "iretail/catalog/download-actual-zip")
public class DownloadZipCatalog extends BaseChannelRequest {
    
    public DownloadZipCatalog(int channelId){
        super(BinaryResponse.class, channelId);
    }        
    
}
