/*
 * Describes one cash register: identity strings and numbers at the top level, and registration
 * details nested as data.service.regInfo with kkm, org and pos parts.
 */
package net.garvetra.tso.core.server.resp.rekassa;

public class ReKGetCrsResponse extends ReKBaseResponse {
	
	public static class CashData{
		public Service service;
		
		public static class Service{
			public RegInfo regInfo;
			
			public static class RegInfo {
				public KKMInfo kkm;
				public OrgInfo org;
				public PosInfo pos;
				public static class KKMInfo{
					public String fnsKkmId;
					public String serialNumber;
				}
				
				public static class OrgInfo{
					public String inn;
					public String title;
					public String address;
				}
				
				public static class PosInfo{
					public String title;
					public String address;
				}
			}			
		}
	}
	
	
	public Integer id;
	public String name;
	public String model;
	public String serialNumber;
	public String registrationNumber;
	public String fdo;
	/**
	 * Each level may be null, so reaching regInfo.org means checking data, service and regInfo in
	 * turn.
	 */
	public CashData data;
	
}
