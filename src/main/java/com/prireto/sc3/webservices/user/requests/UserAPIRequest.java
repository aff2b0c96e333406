/*
 * Base for user-service requests. Each subclass builds its request and gets both success and error
 * callbacks. UserAPI.INSTANCE is passed to the superclass and also held in listener4 for the
 * result callbacks.
 */
package com.prireto.sc3.webservices.user.requests;

import com.android.volley.Response;
import com.prireto.sc3.webservices.ApiListener;
import com.prireto.sc3.webservices.BaseApiRequest;
import com.prireto.sc3.webservices.user.UserAPI;

import java.util.ArrayList;
import java.util.List;

public abstract class UserAPIRequest extends BaseApiRequest implements Response.Listener<String>, Response.ErrorListener {

	public final UserAPIListener listener4 = UserAPI.INSTANCE;
	private static List<Runnable> retry = new ArrayList<Runnable>();	
	
	public interface UserAPIListener extends ApiListener {		
	}
	
	public UserAPIRequest() {
		super(UserAPI.INSTANCE);		
	}

}
