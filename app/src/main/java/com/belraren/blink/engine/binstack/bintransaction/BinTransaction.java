/*
 * Tracks one request and its response. A transaction built by a manager gets a Csequence header
 * when it lacks one and can be registered for timeouts. The event fires at most once:
 * onSendFailed, the final receiveResponse and timeOut each lock on the key and clear _event after
 * calling it. Continuation responses with code -78 keep their bodies and push back the timeout
 * until the final response arrives, which then carries all saved bodies.
 */
package com.belraren.blink.engine.binstack.bintransaction;

import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinBody;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;

import java.util.ArrayList;

public class BinTransaction
{

	/**
	 * The manager of this transaction; null for a transaction made by create.
	 */
	private BinTransactionManager _manager;
	private ArrayList<BinBody> _bodyList;

	private BinResponse _response;

	private Object _stateObject;

	// A stateTransaction is used to link a transaction to another transaction
	private BinTransaction _stateTransaction;
	private BinRequest _request;
	private long _updatetime;
	private BinTransactionEvent _event;
	private String _key;

	BinTransaction(BinTransactionManager manager, BinRequest request, BinTransactionEvent event)
	{
		super();
		_manager = manager;
		_request = request;
		if (_manager != null && _request.Csequence == null)
		{
			_request.addHeader(_manager.getCseqHeader());
		}

		_updatetime = System.currentTimeMillis();
		_event = event;
		_key = request.getKey();
		@SuppressWarnings("unused")
		StringBuilder sb = new StringBuilder(256);
		sb.append("Method: [").append(_request.getMethod()).append("]; key:[").append(_key).append("]");

		System.out.println("CinStack CreateTransaction");
	}

	public static BinTransaction create(BinRequest request, BinTransactionEvent event)
	{
		return new BinTransaction(null, request, event);
	}

	public String getKey()
	{
		return _key;
	}

	public Object getStateObject()
	{
		return _stateObject;
	}

	public BinTransaction getStateTransaction()
	{
		return _stateTransaction;
	}

	/**
	 * After setTransactionDateTime(0) the elapsed time equals the current epoch time, so any
	 * realistic timeout counts as expired.
	 */
	boolean isExpired(long timeout)
	{
		return (System.currentTimeMillis() - _updatetime) > timeout;
	}

	public void onSendFailed()
	{
		// Locking on _key requires a non-null key; synchronizing on null throws
		// NullPointerException.
		synchronized (_key)
		{
			if (_event != null)
			{
				_event.onSendFailed(this);
				_event = null;
			}
		}
	}

	public void receiveResponse(BinResponse response)
	{
		// An update time of 0 is what the manager's remove sets when it times a transaction out,
		// so a response arriving after that is dropped.
		if (_updatetime == 0) return;
		_response = response;

		System.out.println("CinStack ResponseReceived. TransactionKey:\r\n" + _key);
		System.out.println("CinStack ResponseReceived. TransactionKey:\r\n" + _response);

		// A continuation response: keep the bodies and wait for the rest
		if (response.isResponseCode((byte) -78))
		{
			saveBodies(response.getBodys());
			update();
			// Putting the transaction back under its key with a fresh time keeps the timeout loop
			// from expiring it while more parts are pending.
			_manager.put(_key, this);
			return;
		}

		synchronized (_key)
		{
			if (_event != null)
			{
				// Bodies saved from earlier continuation responses are added to the final response
				// before the event sees it.
				if (_bodyList != null)
				{
					_response.addBodys(_bodyList);
				}
				_event.onResponseReceived(this);
				_event = null;
			}
		}
	}

	public void removeKey()
	{
		if (_manager != null && _key != null)
		{
			_manager.remove(_key, false);
		}
	}

	public BinRequest request()
	{
		return _request;
	}

	public BinResponse response()
	{
		return _response;
	}

	public void saveBodies(ArrayList<BinBody> bodyList)
	{
		if (_bodyList == null)
		{
			_bodyList = new ArrayList<BinBody>();
		}
		_bodyList.addAll(bodyList);
	}

	/**
	 * Hands the transaction to the socket when it is connected; with no manager or no connection,
	 * the event's onSendFailed runs at once on the caller's thread.
	 */
	public synchronized void sendRequest()
	{
		if (_request != null)
		{
			if (_manager != null && _manager.getSocket() != null && _manager.getSocket().isConnected())
			{
				_manager.getSocket().send(this);
			}
			else
			{
				synchronized (_key)
				{
					if (_event != null)
					{
						_event.onSendFailed(this);
						_event = null;
					}
				}
			}
		}
	}

	public void sendResponse(byte responseCode)
	{
		BinResponse response = new BinResponse(_request, responseCode);
		sendResponse(response);
	}

	public void sendResponse(BinResponse response)
	{
		if (response == null) return;
		_response = response;

		// When the socket is missing or disconnected, the response is still stored but nothing is
		// written.
		if (_manager != null && _manager.getSocket() != null && _manager.getSocket().isConnected())
		{
			_manager.getSocket().sendTo(_response);
		}
	}

	public void setResponse(BinResponse response)
	{
		_response = response;
	}

	public void setStateObject(Object obj)
	{
		_stateObject = obj;
	}

	public void setStateTransaction(BinTransaction trx)
	{
		_stateTransaction = trx;
	}

	public void setTransactionDateTime(long newtime)
	{
		_updatetime = newtime;
	}

	public void timeOut()
	{
		synchronized (_key)
		{
			if (_event != null)
			{
				_event.onTimeout(this);
				_event = null;
			}
		}

	}

	void update()
	{
		_updatetime = System.currentTimeMillis();
	}

}
