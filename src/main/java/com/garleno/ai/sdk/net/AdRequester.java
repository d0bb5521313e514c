/*
 * Builds HTTP requests for ads, single URL fetches and log uploads, and hands each one to the
 * shared NetworkManager instance. Every request passes through send, which registers this object
 * as a callback and fills in the logic manager's base URL when none is set. Credentials and device
 * details are read from the logic manager each time a request is built. A numeric request type
 * travels with each request, and onResponse switches on it. cleanup releases the NetworkManager
 * after the base cleanup.
 */
package com.garleno.ai.sdk.net;

import android.location.Location;

import com.ai.client.network.HttpRequest;
import com.ai.client.network.NetworkManager;
import com.ai.client.network.RequestCallback;
import com.ai.client.network.RequestError;
import com.ai.client.network.Response;
import com.garleno.ai.sdk.AdType;
import com.garleno.ai.sdk.GarleNo;
import com.garleno.ai.sdk.logic.BaseLogic;
import com.garleno.ai.sdk.logic.LogicManager;
import com.garleno.ai.sdk.logic.model.HistoryList;
import com.garleno.ai.sdk.logic.model.LogPayload;
import com.garleno.ai.sdk.net.model.AdItem;
import com.garleno.ai.sdk.net.model.ProductItem;
import com.garleno.ai.sdk.net.model.ProductRequestItem;

import java.util.Arrays;
import java.util.List;

/**
 * Extends BaseLogic to reach the logic manager, and implements RequestCallback so send can add
 * this object as a callback on each request.
 */
public class AdRequester extends BaseLogic implements RequestCallback {

	private static final String logTag = AdRequester.class.getSimpleName();

	public AdRequester( final LogicManager logicManager ) {

		super( logicManager );

	}

	/**
	 * Assembles the ad payload from the access token, API key and device fields, plus the history
	 * as passed, which may be null. Geolocation is only attached when a location is known.
	 * Otherwise the request goes without one and updateLocation is called instead.
	 */
	private ProductRequestItem buildProductRequest( final AdType adType, final HistoryList history ) {

		final String accessToken = getGarleNoLogicManager().getAccessToken();
		final String apiKey = getGarleNoLogicManager().getApiKey();
		final String deviceApiId = getGarleNoLogicManager().getDeviceInfo().getDeviceApiId();
		final String deviceOsVersion = String.valueOf( getGarleNoLogicManager().getDeviceInfo().getOsVersion() );
		String deviceModel = getGarleNoLogicManager().getDeviceInfo().getDeviceModel(), deviceType = getGarleNoLogicManager().getDeviceInfo().getDeviceType();
		// Only the model gets an empty-string default; deviceType, country and language are passed
		// through as returned.
		if ( deviceModel == null ) {

			deviceModel = "";

		}

		final String countryCode = getGarleNoLogicManager().getDeviceInfo().getCountryCode(), language = getGarleNoLogicManager().getDeviceInfo().getLanguage();

		final ProductRequestItem.Device device = new ProductRequestItem.Device( deviceApiId, "android", deviceOsVersion, deviceModel, deviceType, countryCode, language );

		// Both product names come from the same call, so for CARD they are both "interstitialAd".
		final String productNameSdk = getAdTypeName( adType );
		final String productNameApp = getAdTypeName( adType );

		final String sdkVersion = GarleNo.getVersionStr();

		final ProductRequestItem.PublisherApp publisherApp = new ProductRequestItem.PublisherApp( accessToken, apiKey, productNameSdk, productNameApp, sdkVersion );

		final ProductRequestItem item = new ProductRequestItem( publisherApp, device, history );

		final Location location = getGarleNoLogicManager().getDeviceInfo().getLocation();

		if ( null != location ) {

			final double lat = location.getLatitude();
			final double lon = location.getLongitude();

			final ProductRequestItem.GeoLocation geoLocation = new ProductRequestItem.GeoLocation( lat, lon );

			item.setGeoLocation( geoLocation );

		} else {

			getGarleNoLogicManager().getDeviceInfo().updateLocation();

		}

		return item;

	}

	/**
	 * Maps the three listed constants to product names, for example REWARDED_VIDEO to
	 * "rewardedVideo". Any other constant leaves the result null.
	 */
	private static String getAdTypeName( final AdType type ) {

		String ret = null;
		switch ( type ) {

		case CARD:
			ret = "interstitialAd";
			break;
		case VIDEO:
			ret = "interstitialVideo";
			break;
		case REWARDED_VIDEO:
			ret = "rewardedVideo";
			break;
		}

		return ret;

	}

	/**
	 * Maps the three listed constants to codes 101 to 103, for example VIDEO to 102. Any other
	 * constant returns -1.
	 */
	private static int getAdTypeCode( final AdType type ) {

		int ret = -1;
		switch ( type ) {

		case CARD:
			ret = 101;
			break;
		case VIDEO:
			ret = 102;
			break;
		case REWARDED_VIDEO:
			ret = 103;
			break;
		}

		return ret;

	}

	/**
	 * Posts to the relative path "ads", and the response is parsed into the ad type's product
	 * class. The caller's callback is added here, and send then adds this object as a second
	 * callback.
	 */
	public void loadAds( final RequestCallback<ProductItem<? extends AdItem>> callback, final HistoryList history, final AdType type ) {
		final HttpRequest.Builder builder = new HttpRequest.Builder<>();
		builder.setMethod( "POST" );

		builder.setUrl( "ads" );
		builder.setResponseType( type.getProductClass() );

		final int typeCode = getAdTypeCode( type );

		// The ad type code travels as the request type, so onResponse can tell which kind of
		// request a response belongs to.
		builder.setRequestType( typeCode );
		// Retry count 5 with delay 5000, in whatever unit HttpRequest uses.
		builder.setRetryCount( 5 );
		builder.setRetryDelay( 5000 );
		builder.addHeader( "Content-Type", "application/json" );

		// The null check keeps a missing history from failing the log line. An empty string is
		// logged instead.
		getGarleNoLogicManager().getLogger().log( logTag, "Shown " + type.name() + " Ads sent to server : " + ( null != history ? history.toString() : "" ) );

		builder.setPayload( buildProductRequest( type, history ) );
		builder.addCallback( callback );

		send( builder.build() );
	}

	public void send( final HttpRequest request ) {

		request.addCallback( this );
		// A base URL already set on the request is kept; only a missing one is filled from the
		// logic manager.
		if ( null == request.getBaseUrl() ) {

			request.setBaseUrl( getGarleNoLogicManager().getBaseUrl() );

		}
		NetworkManager.getInstance().execute( request );

	}

	/**
	 * Adds no caller callback, so this object is the only callback on the request. Its type code
	 * is 105.
	 */
	public void fetchUrl( final String url ) {

		final HttpRequest.Builder builder = new HttpRequest.Builder<>();

		builder.setMethod( "GET" );

		// The whole URL is passed as the base URL here, so send keeps it instead of using the default.
		builder.setBaseUrl( url );

		// With a null relative path, the request goes to the given URL alone.
		builder.setUrl( null );

		builder.setRequestType( 105 );

		send( builder.build() );

	}

	/**
	 * Uploads log entries together with the token and device details. Called with no arguments, it
	 * sends an empty list.
	 */
	public void sendLogs( final LogPayload.LogEntry... logEntries ) {

		final LogPayload payload = new LogPayload();
		payload.setAccessToken( getGarleNoLogicManager().getAccessToken() );
		payload.setDeviceOs( "android" );
		payload.setDeviceId( getGarleNoLogicManager().getDeviceInfo().getDeviceId() );
		payload.setDeviceModel( getGarleNoLogicManager().getDeviceInfo().getDeviceModel() );
		payload.setDeviceOsVersion( "" + getGarleNoLogicManager().getDeviceInfo().getOsVersion() );
		payload.setDeviceType( getGarleNoLogicManager().getDeviceInfo().getDeviceType() );
		payload.setSdkVersion( GarleNo.getVersionStr() );

		// Arrays.asList wraps the varargs array as a fixed-size list rather than copying it.
		final List<LogPayload.LogEntry> entries = Arrays.asList( logEntries );
		payload.setLogs( entries );

		final HttpRequest.Builder builder = new HttpRequest.Builder<>();

		builder.setMethod( "POST" );

		builder.setUrl( "log" );

		builder.setRequestType( 106 );

		builder.setPayload( payload );

		builder.addHeader( "Content-Type", "application/json" );

		send( builder.build() );

	}

	/**
	 * Returns false for every error.
	 */
	@Override
	public boolean onRequestError( final RequestError exception ) {

		final boolean unrecoverableError = false;

		return unrecoverableError;

	}

	@Override
	public boolean onResponse( final Response request ) {

		// Nothing in the switch changes this, so false is always returned.
		boolean unrecoverableError = false;

		final HttpRequest requestObj = request.getRequest();

		// The switch keys on the value stored through setRequestType, which loadAds sets to the ad
		// type code (101 to 103), fetchUrl to 105 and sendLogs to 106; only 101 has a case here.
		switch ( requestObj.getRequestType() ) {

		case 101: {

			final ProductItem item = (ProductItem) request.getBody();

			break;
		}

		}

		return unrecoverableError;

	}

	/**
	 * cleanup resources
	 * 
	 * @see com.garleno.ai.sdk.logic.BaseLogic#cleanup()
	 */
	@Override
	public void cleanup() {

		super.cleanup();

		// Runs after the base cleanup. Every request from this class goes through the shared
		// NetworkManager instance.
		NetworkManager.release();

	}

}
