/*
 * Spreads incoming responses over a fixed set of worker threads, each with its own task list.
 * initialize must run before addTask, clearTask or stop, because the thread array stays null until
 * then. Responses whose Csequence and To values add up to the same number always land on one
 * thread.
 */
package com.belraren.blink.engine.binstack.binclient.socket;

import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;

public class BinSocketHandlerThreadPool
{
	/**
	 * Null until the first initialize call; later initialize calls leave the existing threads in
	 * place, even when given a different count.
	 */
	private static BinSocketHandlerThread[] _threads;

	/**
	 * Equal Csequence plus To sums always pick the same thread, which keeps those tasks in order.
	 * With 5 threads, n = 7 gives 7 % 5 = 2.
	 */
	public static synchronized void addTask(BinResponse resp, BinTransaction trx)
	{
		BinSocketTask task = new BinSocketTask(resp, trx);
		long n = 0;
		n += resp.Csequence != null ? resp.Csequence.getInt64() : 0;
		n += resp.To != null ? resp.To.getInt64() : 0;
		// floorMod keeps the index between 0 and length-1 even when the sum is negative: with 5
		// threads, n = -3 gives 2.
		int index = (int) Math.floorMod(n, (long) _threads.length);
		
		_threads[index].addTask(task);
	}

	static synchronized void clearTask()
	{
		for (BinSocketHandlerThread t : _threads)
			t.clearTask();
	}

	public static void initialize(int threadCount)
	{
		if (_threads == null)
		{
			_threads = new BinSocketHandlerThread[threadCount];
			for (int i = 0; i < threadCount; i++)
			{
				_threads[i] = new BinSocketHandlerThread();
				_threads[i].start();
			}
		}
	}

	public static void stop()
	{
		for (BinSocketHandlerThread t : _threads)
		{
			t.interrupt();
		}
	}
}
