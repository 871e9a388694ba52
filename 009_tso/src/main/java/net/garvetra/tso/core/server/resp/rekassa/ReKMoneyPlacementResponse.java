/*
 * Reply to a cash placement that mirrors ReKNewTicketResponse's fields but types data as
 * PlacementData. Both command fields default to COMMAND_MONEY_PLACEMENT and operation defaults to
 * "MONEY_PLACEMENT_DEPOSIT", so these keep those values unless set otherwise.
 */
package net.garvetra.tso.core.server.resp.rekassa;

import net.garvetra.tso.core.server.req.rekassa.ReKNewTicketRequest;

public class ReKMoneyPlacementResponse extends ReKBaseResponse {

    public static class PlacementData {
        public ReKNewTicketResponse.Command command = ReKNewTicketResponse.Command.COMMAND_MONEY_PLACEMENT;


        public static class MoneyPlacement {
            public ReKNewTicketRequest.Price sum;
            public ReKNewTicketRequest.DateTime dateTime;
            public boolean isOffline;
            public String operation = "MONEY_PLACEMENT_DEPOSIT";
        }

        public MoneyPlacement moneyPlacement;
    }

    public Integer id;
    public ReKNewTicketResponse.Command command = ReKNewTicketResponse.Command.COMMAND_MONEY_PLACEMENT;
    public String ticketNumber;
    public String qrCode;
    public String offlineTicketNumber;
    public ReKNewTicketResponse.Fdo fdo;
    public Integer shiftNumber;
    public Integer shiftDocumentNumber;
    /**
     * A String here, while ReKNewTicketResponse holds shiftMessageNumber as Integer.
     */
    public String shiftMessageNumber;
    public String messageTime;
    public String requestTime;
    public PlacementData data;
    public String status;
    /**
     * Primitive here, so it reads false when unset, unlike the boxed field in
     * ReKNewTicketResponse.
     */
    public boolean cancelable;
    public String cancelledBy;
    public Object operator;
    public Object extra;
    public ReKNewTicketResponse.ErrorType errorType;
    public String error;
    public String externalId;
    public Boolean offline;
    public ReKNewTicketResponse.Links links;
}
