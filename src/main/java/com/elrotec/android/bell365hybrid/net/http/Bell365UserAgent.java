/*
 * Builds a user-agent string by appending semicolon-separated key=value pairs to a base agent. For
 * example, base "X" with market "m" gives "X;copyflag=y;market=m;..." ending with ";ctn=" and the
 * ctn value.
 */
package com.elrotec.android.bell365hybrid.net.http;


public class Bell365UserAgent {
	
    public static String getUserAgent( 
    		String baseAgent, 
    		String market, 
    		String appFlag,
    		String appVersion,
    		String deviceId,
    		String ctn) { 
        StringBuffer userAgentBuffer = new StringBuffer(baseAgent);

        // copyflag is always "y". Null arguments appear as the text "null".
        userAgentBuffer.append(";copyflag="	+ "y");
        userAgentBuffer.append(";market=" +  market);
        userAgentBuffer.append(";appflag=" +appFlag);
        userAgentBuffer.append(";app_version=" + appVersion);
        userAgentBuffer.append(";device_id=" +  deviceId);
        userAgentBuffer.append(";ctn=" +  ctn);
        
        return userAgentBuffer.toString();
    }
}
