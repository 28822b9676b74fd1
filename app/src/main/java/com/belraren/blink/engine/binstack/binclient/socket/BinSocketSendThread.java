/*
 * Runs one thread that drains a queue of transactions and writes each request to the socket in the
 * order it was queued. A failed write goes back to the transaction through onSendFailed.
 */
package com.belraren.blink.engine.binstack.binclient.socket;

import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;

import java.util.concurrent.LinkedBlockingQueue;

public class BinSocketSendThread extends Thread
{
	LinkedBlockingQueue<BinTransaction> _queue;
	BinSocket								_socket;
	private boolean							_running;

	public BinSocketSendThread(BinSocket socket)
	{
		super("BinSocketSendThread");
		_queue = new LinkedBlockingQueue<BinTransaction>();
		_socket = null;
		_running = true;
		_socket = socket;
	}

	@Override
	public void run()
	{
		// stopRunning clears the flag and then interrupts; the interrupt wakes a blocked take, and
		// the loop then sees the flag and exits.
		while (_running)
		{
			try
			{
				BinTransaction trx = _queue.take();
				if (!_socket.sendTo(trx.request()))
				{
					trx.onSendFailed();
				}
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	public void send(BinTransaction trx)
	{
		try
		{
			// The queue has no capacity bound, so put does not wait for room and callers return at
			// once.
			_queue.put(trx);
		}
		catch (InterruptedException ex)
		{
		}
	}

	public void stopRunning()
	{
		_running = false;
		interrupt();
	}
}
