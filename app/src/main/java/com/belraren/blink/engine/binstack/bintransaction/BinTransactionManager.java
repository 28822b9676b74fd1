/*
 * Keeps pending transactions in a map keyed by request key and runs a thread that times them out.
 * put adds an entry and wakes the loop, and remove clears one. The loop waits 6000 ms between
 * passes, or indefinitely once the map empties. Each pass times out entries idle for more than
 * 5000 ms. close ends the loop, and every entry still held is then timed out regardless of age. It
 * also hands out Csequence headers from a counter.
 */
package com.belraren.blink.engine.binstack.bintransaction;

import com.belraren.blink.engine.binstack.binclient.socket.BinSocket;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinHeader;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.util.BinHashMap;
import com.belraren.blink.engine.binstack.util.BinLinkedNode;

import java.util.concurrent.atomic.AtomicLong;

public class BinTransactionManager extends Thread
{
	private static final int DefaultTimeStep = 6000;

	private BinHashMap<String, BinTransaction> _manager;

	private boolean _running;

	private Object _lock;

	// Wait interval of the timeout loop
	private int _step;

	private BinSocket _socket;

	private AtomicLong _cseq;

	public BinTransactionManager(BinSocket socket)
	{
		super();
		setName("BinTransactionManager");
		_manager = new BinHashMap<String, BinTransaction>();
		_running = true;
		_lock = new Object();
		_step = DefaultTimeStep;
		_socket = socket;
		_cseq = new AtomicLong();
	}

	public void close()
	{
		if (_running)
		{
			_running = false;
			synchronized (_lock)
			{
				_lock.notify();
			}
		}
	}

	public BinTransaction create(BinRequest request, BinTransactionEvent event)
	{
		BinTransaction bt = new BinTransaction(this, request, event);
		// Only transactions with an event are registered, so a transaction without a callback is
		// never timed out.
		if (event != null)
		{
			put(request.getKey(), bt);
		}
		return bt;
	}

	public synchronized BinTransaction get(String key)
	{
		return _manager.get(key);
	}

	public BinHeader getCseqHeader()
	{
		// Values handed out run from 0 to Integer.MAX_VALUE: the call that returns MAX_VALUE
		// leaves the counter at MAX_VALUE + 1, and the next call resets it to 0.
		if (_cseq.longValue() > Integer.MAX_VALUE)
		{
			_cseq.set(0);
		}
		return new BinHeader((byte) 4, _cseq.getAndIncrement());
	}

	public BinSocket getSocket()
	{
		return _socket;
	}

	public synchronized void put(String key, BinTransaction trx)
	{
		if (key != null)
		{
			_manager.add(key, trx);
			// Adding an entry restores the normal wait in case remove had set it to 0.
			_step = DefaultTimeStep;
			synchronized (_lock)
			{
				_lock.notify();
			}
		}
	}

	public synchronized void remove(String key, boolean exceptionEvent)
	{
		BinLinkedNode<BinTransaction> node = _manager.remove(key);
		if (node != null)
			if (node.object() != null && exceptionEvent) node.object().setTransactionDateTime(0);
		if (_manager.length() == 0) _step = 0;
	}

	@Override
	public void run()
	{
		BinTransaction trx;
		while (_running)
		{
			try
			{
				synchronized (_lock)
				{
					// wait(0) waits until notify, so an empty map makes the loop sleep until put
					// or close.
					_lock.wait(_step);
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			_manager.linkedListMoveToHead();
			trx = _manager.linkedListGet();

			while (trx != null)
			{
				// The 5000 ms limit is checked only once per pass; with a 6000 ms wait, a
				// transaction updated 4.9 s before one pass is found about 6 s later, roughly 10.9
				// s after its update.
				if (trx.isExpired(5000L))
				{
					// Removing before timeOut sets the update time to 0 first, so a response
					// racing the timeout is dropped instead of reaching the event.
					remove(trx.getKey(), true);
					trx.timeOut();
				}
				trx = _manager.linkedListGet();
			}

		}

		_manager.linkedListMoveToHead();
		trx = _manager.linkedListGet();

		while (trx != null)
		{
			remove(trx.getKey(), true);
			trx.timeOut();
			trx = _manager.linkedListGet();
		}

	}

	/**
	 * Runs on the caller's thread, timing out every registered transaction whatever its age.
	 */
	public void timeoutAll()
	{
		_manager.linkedListMoveToHead();
		BinTransaction trx = _manager.linkedListGet();

		while (trx != null)
		{
			trx.timeOut();
			remove(trx.getKey(), true);
			trx = _manager.linkedListGet();
		}
	}

}
