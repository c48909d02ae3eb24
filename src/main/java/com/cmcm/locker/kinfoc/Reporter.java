/*
 * Batches report records into HTTP packets on a four-thread pool, with one loop for forced records
 * and one for normal records. Every packet starts with a cached header: 10 reserved bytes followed
 * by an encoded header record, which is taken from records passed to report(record). Records are
 * sampled per name, encoded behind that header, and posted when the packet passes 4096 bytes, the
 * wait time runs out or a flush sentinel arrives. Packets that fail are saved to a file cache, and
 * CacheSender sends them again later.
 */
package com.cmcm.locker.kinfoc;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

public class Reporter {
	
	/**
	 * A sentinel compared by identity in fillRecords; queuing it makes a sender post what it has
	 * buffered and end its loop.
	 */
	private static final ReportRecord EMPTY_RECORD = new ReportRecord("", 0);
	private final Context context;
	private final boolean debugMode;
	private final FileCache cacheStore;
	
	private final Config config;
	private final Encoder encoder;
	private final Decoder decoder;
	
	private final ExecutorService executor;
	/**
	 * Header records from report(record), taken one at a time by writeHeader.
	 */
	private final LinkedBlockingQueue<ReportRecord> pendingRecords = new LinkedBlockingQueue<ReportRecord>();
	
	/**
	 * A null value means the next writeHeader must take and encode a new header record.
	 */
	private final AtomicReference<byte[]> headerCache = new AtomicReference<byte[]>();
	
	/**
	 * Index 0 is the forced sender and index 1 the normal sender; both are created lazily in
	 * getSender.
	 */
	private final ReportSender[] senders = new ReportSender[2]; 
	private final Future<?>[] senderFutures = new Future<?>[2];
	/**
	 * Zero means the value has not been read yet; writeChecksum fills it from config on first use.
	 */
	private int sessionId;
	private final Random random = new Random();

	private final ReportStats stats;
	
	public Reporter(Context context, boolean debugMode) {
		// One pool serves the loading task, both report loops, both cache loops and flush waiters;
		// tasks beyond four wait in the pool's queue.
		executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setPriority(Thread.MAX_PRIORITY);/*线程优先级*/
				return thread;
			}
		});

		this.context = context;
		this.debugMode = debugMode;
		
		cacheStore = new FileCache(new File(context.getCacheDir(), "kinfoc2"), debugMode);
		config = new Config(debugMode);
		decoder = debugMode ? new Decoder(debugMode) : null;
		encoder = new Encoder(debugMode);
		
		stats = debugMode ? new ReportStats() : null;

		// In debug mode, the decoder only gets the encoder's tables after loading has finished.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				config.load(Reporter.this.context);
				encoder.load(Reporter.this.context);/*加载schema*/
				
				if (decoder != null) {
					decoder.addTables(encoder.getTables());/*调试模式下用到*/
				}
			}
		});
	}

	/**
	 * Asks every sender to end its current batch, then clears the cached header so the next
	 * prepareBuffer encodes this record as the header.
	 */
	public void report(ReportRecord record) {
		if (record != null) {
			flush(null);/*flush所有consumer*/
			
			headerCache.set(null); /*header缓存重置*/
			pendingRecords.offer(record);/*放入待执行record队列*/
		}
	}
	
	/**
	 * 上报数据
	 * @param record 数据
	 * @param force 是否强制发送
	 */
	public void report(ReportRecord record, boolean force) {
		record.forced = force;
		
		// getSender queues the record and starts a loop only when none is running; its return
		// value is not used here.
		getSender(force, record);/*放入sender的发送队列*/
		if (stats != null) {
			stats.countReport();/*统计上报次数*/
		}
	}
	
	/**
	 * Queues the sentinel in each sender that exists; with a callback, a pool task waits on the
	 * loop futures captured now and then runs the callback.
	 */
	public synchronized void flush(final Runnable callback) {
		for (ReportSender sender : senders) {
			if (sender != null) {
				sender.requestFlush();
			}
		}
		
		if (callback != null) {
			// The futures are copied under the lock, so entries that getSender or onLoopEnd
			// replace later do not change what is awaited.
			final Future<?>[] futures = new Future<?>[senderFutures.length];
			System.arraycopy(senderFutures, 0, futures, 0, senderFutures.length);
			
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					for (Future<?> future : futures) {
						if (future != null) {
							// A failed loop is printed and the wait moves on, so the callback
							// still runs.
							try {
								future.get(); /*阻塞等待任务执行完成*/
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
					
					Log.i("Reporter", "flush done! " + Reporter.this.toString());
					
					callback.run();/*callback*/
				}
			});
			
		}
	}
	
	protected synchronized ReportSender getSender(boolean force, ReportRecord record) {
		final int index = force ? 0 : 1;
		if (senders[index] == null) {
			senders[index] = new ReportSender(force);
		}
		
		// The record is queued before the check, under the lock that onLoopEnd takes, so either
		// the live loop sends it or a new loop is started. Each sender has at most one running loop.
		senders[index].recordQueue.offer(record);
		if (senderFutures[index] == null || senderFutures[index].isDone()) {
			senderFutures[index] = executor.submit(senders[index]);/*系列任务放入同一个队列中执行*/
		}
		
		return senders[index];
	}
	
	/**
	 * Runs as a sender's loop ends: records queued since its last poll, or behind a flush
	 * sentinel, get a new loop now instead of waiting for a later report.
	 */
	private synchronized void onLoopEnd(ReportSender sender) {
		final int index = sender.force ? 0 : 1;
		senderFutures[index] = sender.recordQueue.isEmpty() ? null : executor.submit(sender);
	}
	
	/**
	 * With no network this always returns false; otherwise forced posts may use any connected
	 * network type, and normal posts only Wi-Fi.
	 */
	private boolean isNetworkAllowed(boolean isForced) {/*网络权限检查*/
		final NetworkType netType = IoUtils.currentNetworkType(context);
		if (netType == NetworkType.NONE) {
			return false;
		} else if (isForced || (netType == NetworkType.WIFI)) {
			/*设置强制发送或者正处于wifi网络下，则允许发网络*/
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * In release mode any encode error returns false; in debug mode it is rethrown, wrapped with
	 * the record name.
	 */
	private boolean encodeRecord(ReportRecord record, ByteArrayStream buffer) {
		try {
			/*数据编码（用上之前生成的byte缓冲）*/
			encoder.encode(buffer, record);
			return true;
		} catch (Throwable e) {
			Log.e("Reporter", "encode failed " + record.name + ", " + record.toString(), e);
			
			if (debugMode) {
				throw new RuntimeException(record.name, e);
			}
		}
		
		return false;
	}
	
	/***
	 * 写头文件
	 */
	private boolean writeHeader(ByteArrayStream buffer) {
		// When the header is cached it is reused as is. Otherwise this blocks on pendingRecords
		// until a record arrives through report(record). A header record that fails to encode is
		// not cached, so the next header record is taken instead.
		// Senders take turns here, so only one of them takes the header record from the queue.
		synchronized (headerCache) {
			final byte[] header = headerCache.get();/*仅在report(record)时才会将缓存置空*/
			if (header != null) {/*非首次进入则头文件相同*/
				buffer.write(header);
				return true;
			}
		
			try {
				final ReportRecord record = pendingRecords.take();/*出队*/
				// The 10 zero bytes are filled later by encoder.fillHeader in writeChecksum, once
				// the packet length and CRC are known.
				final byte[] headerBuffer = new byte[10];
				/*预留头部空间*/
				buffer.write(headerBuffer);
				if (!encodeRecord(record, buffer)) {
					return false;
				}
			
				// The buffer was reset in prepareBuffer, so these bytes are exactly the 10
				// reserved bytes plus the encoded header record.
				final byte[] allHeaderBytes = buffer.toByteArray();
				headerCache.set(allHeaderBytes);
			
				if (debugMode) {
					Log.i("Reporter", "public table: " + record.name + ", " + encoder.getSchema(record));
				}
			
				return true;
			} catch (Throwable e) {
				Log.e("Reporter", "get header failed!", e);
			}
		
			return false;
		}
	}
	
	/**
	 * The ratio is out of 10000: 10000 or more always sends, 2500 sends about a quarter of
	 * records, and 0 or less sends none.
	 */
	private boolean isSampled(String key) {
		int ratio = config.getInt(key);
		return (ratio >= 10000) || (random.nextInt(10000) < ratio);
	}
	
	/**
	 * The CRC covers everything after the 10 header bytes; for a 500-byte packet that is bytes 10
	 * to 499. The table count handed to fillHeader adds one for the header record.
	 */
	private void writeChecksum(byte[] buffer, int length, CRC32 crc, int tableCount) {
		int sessionId = this.sessionId;
		if (sessionId == 0) {
			sessionId = config.getProduct();
			this.sessionId = sessionId;
		}
		
		crc.reset();
		crc.update(buffer, 10, length - 10);
		
		encoder.fillHeader(sessionId, buffer, length, tableCount + 1, (int)crc.getValue());
	}
	
	/**
	 * Starts one cache loop per type unless its previous run is still going; each run lists the
	 * cache directory again.
	 */
	protected synchronized void startCacheSenders() {
		for (int index = 0; index < 2; ++index) {/*一正常一强制发送类型*/
			boolean isForceType = (index == 0);
			if (cacheFutures[index] == null || cacheFutures[index].isDone()) {/*pending任务，开始异步执行*/
				cacheFutures[index] = executor.submit(new CacheSender(isForceType));
			}
		}
	}

	private final Future<?>[] cacheFutures = new Future<?>[2];
	/**
	 * Sends cached files again, packing their records behind a fresh header with the same
	 * 4096-byte limit. It is built as not cacheable, so a failed post leaves the files in place
	 * instead of saving them a second time.
	 */
	private class CacheSender extends AbstractSender<File> {
		private final LinkedList<File> pendingFiles = new LinkedList<File>();
		
		public CacheSender(boolean force) {
			super(force, false);
		}
		
		@Override
		protected boolean prepareBuffer() {
			pendingFiles.clear();
			
			final File[] files = cacheStore.listFiles(force);
			// Files modified before now minus the configured validity are deleted instead of sent.
			final long expireTime = System.currentTimeMillis() - config.getCacheValidityMillis(); /*得到最后一条合法缓存
			的时间，比这还早的缓存为过期的*/
			
			for (File file : files) {
				if (file.lastModified() < expireTime) {
					file.delete();
					Log.i("Reporter", "drop expired file: " + file.getName());
					continue;
				}
				
				pendingFiles.addLast(file);
			}
			
			/*没有网络，或者prepareBuffer失败，均发送失败*/
			return !pendingFiles.isEmpty() && isNetworkAllowed(force) && super.prepareBuffer();
		}
		
		@Override
		protected int fillRecords(ByteArrayStream buffer, ArrayList<File> records) {
			if (pendingFiles.size() > 0) {
				final File file = pendingFiles.removeFirst();
				records.add(file);/*读这个文件*/
				
				// The return value of loadCount becomes this file's record count, which feeds the
				// header's table count.
				return cacheStore.loadCount(file, buffer);/*将这个文件所有内容加载进来*/
			}
			return 0;
		}
		
		@Override
		protected void onFinished(boolean isSuccess, ArrayList<File> records, int count, int size) {
			if (isSuccess) {
				// Files are deleted only after a successful post; on failure they stay and are
				// tried again on the next run.
				IoUtils.deleteFiles(records);/*删除已经发过了的缓存*/
				if (stats != null) {
					stats.addCached(-count, -size); /*更新统计*/
				}
			}
			
			if (pendingFiles.isEmpty() && debugMode) {
				Log.i("Reporter", "remain: " + cacheStore.listFiles(force).length + (force ? " force" : " normal") + " caches");
			}
		}
	}
	
	private class ReportSender extends AbstractSender<ReportRecord> {
		/**
		 * Filled by getSender and requestFlush, drained by pollRecord.
		 */
		protected final LinkedBlockingQueue<ReportRecord> recordQueue = new LinkedBlockingQueue<ReportRecord>();
		
		/**
		 * Starts at construction and resets after each post; together with the poll timeout it
		 * limits how long a batch waits.
		 */
		private long lastSendTime = System.currentTimeMillis();
		/**
		 * Set once the sentinel is polled, and cleared when the next real record is polled.
		 */
		private boolean forceFlush;
		private long pollTimeout;
		
		public ReportSender(boolean force) {
			super(force, true);
		}
		
		public void requestFlush() {
			recordQueue.offer(EMPTY_RECORD);/*将空对象放入队列*/
		}
		
		@Override
		public void run() {
			super.run();
			onLoopEnd(this);
		}
		
		@Override
		protected boolean prepareBuffer() {
			pollTimeout = config.getMaxWaitMillis(force);
			return super.prepareBuffer();
		}
		
		@Override
		protected boolean isFull(int size) {
			// For example, with a 30000 ms timeout, a record polled 31000 ms after the last post
			// first causes the buffered records to be posted, and only then is it added.
			return forceFlush || super.isFull(size) || (System.currentTimeMillis() >= lastSendTime + getPollTimeout());
		}
		
		@Override
		protected int fillRecords(ByteArrayStream buffer, ArrayList<ReportRecord> records) {
			final ReportRecord record = pollRecord();
			
			if (record != null) {
				forceFlush = (record == Reporter.EMPTY_RECORD);
				
				if (forceFlush) {
					return 0;
				}
				
				final boolean isSampled = isSampled(record.name);/*限流器*/
				final boolean rawEncoded = isSampled || debugMode ? encodeRecord(record, buffer) : false;/*调试模式下不被限流也会编码*/
				
				if (isSampled && rawEncoded) {/*被抽中或者未设置过限流*/
					records.add(record);
					
					if (debugMode) {
						if (stats != null) {
							stats.addPending(1);
						}
						Log.i("Reporter", (record.forced ? "force ": "") + "report table: " + record.name + ", " + encoder.getSchema(record));
					}
				} else {/*剔除*/
					// This clears only the scratch buffer for the single record; the packet built
					// so far is kept.
					buffer.setSize(0);/*把加进去的东西切掉*/
					
					if (!isSampled && debugMode) {
						if (stats != null) {
							stats.addDropped(1);
						}
						
						Log.i("Reporter", "drop table: " + record.name + ", " + record.toString());
					}
				}
				
				// Dropped records also return 1 so the loop keeps polling; run appends and counts
				// only when the scratch buffer is not empty.
				return 1;
			}
			
			return 0;
		}
		
		@Override
		protected void onFinished(boolean isSuccess, ArrayList<ReportRecord> records, int count, int size) {
			for (ReportRecord record : records) {
				record.complete(isSuccess);/*回调*/
			}
			
			if (stats != null) {
				stats.addPending(-count);
			}
			
			lastSendTime = System.currentTimeMillis();/*记录最后发送时间，便于检测超时*/
		}
		
		/**
		 * 保证读取数据队列的阻塞超时时间
		 */
		private long getPollTimeout() {
			// For example, a configured 200 ms becomes 1000 ms.
			return (pollTimeout >= 1000L) ? pollTimeout : (1000L);/*验证超时时间，保证超时长度不允许小于指定时间*/
		}
		
		/***
		 * 从待发队列中读出一个数据
		 */
		private ReportRecord pollRecord() {
			try {
				/*检查超时时间*/
				final long pollTimeout = getPollTimeout();

				/*计算剩余超时时间（时间序，要发送一个，上次发送时间+最大等待时间与当前时间之差，即还需等待的时间）*/
				long pollWait = lastSendTime + pollTimeout - System.currentTimeMillis();
				// For example, with a 5000 ms timeout and the last send 2000 ms ago, the wait is
				// 3000 ms. If lastSendTime lies ahead of the clock, the wait is capped at the
				// timeout; if the deadline has passed, the poll returns at once.
				if (pollWait > pollTimeout) {
					pollWait = pollTimeout;/*处理异常情况*/
				}
				
				if (pollWait <= 0L) {
					pollWait = 0L;
				}
				
				/*在规定的时间内从待发队列中读出数据列*/
				return recordQueue.poll(pollWait, TimeUnit.MILLISECONDS);
			} catch (Throwable e) {
				// An interrupt or other error returns null, which fillRecords treats as no record,
				// so the loop posts what it has and ends.
				Log.e("Reporter", "poll failed!", e);
			}
			
			return null;
		}
	}
	
	/**
	 * Shared packet loop: prepareBuffer writes the header, fillRecords adds one item into a
	 * scratch buffer, isFull decides when to post, and flushBuffer posts and calls onFinished. The
	 * buffer and record list are reused across runs of the same sender.
	 */
	private abstract class AbstractSender<V> implements Runnable {
		protected final boolean force;
		protected final boolean cacheable;
		
		protected final CRC32 crc = new CRC32();
		
		protected ByteArrayStream buffer;
		protected ArrayList<V> records;
		
		protected String url;
		protected HttpClient httpClient;

		public AbstractSender(boolean force, boolean cacheable) {
			this.force = force;/*是否强制发*/
			this.cacheable = cacheable;
		}
		
		@Override
		public void run() {
			if (!prepareBuffer()) {
				return;
			}
			
			// After each post the buffer is cut back to this length, so the header is reused for
			// the next packet.
			final int headerSize = buffer.getSize();
			final ByteArrayStream record = new ByteArrayStream(4096);
			final ArrayList<V> recordList = new ArrayList<V>(1);
			int recordCount = 0;

			while (true) {
				final int count = fillRecords(record, recordList);
				// With no more items, the remainder is posted and the loop ends.
				if (count <= 0) {
					flushBuffer(headerSize, recordCount);
					break;
				}
				
				if (isFull(buffer.getSize() + record.getSize())) {
					flushBuffer(headerSize, recordCount);
					recordCount = 0;
				}
				
				if (record.getSize() > 0) {
					buffer.append(record);
					records.addAll(recordList);
					
					recordCount += count;
				}
				
				record.setSize(0);
				recordList.clear();
			}
		}

		/**
		 * A false return, when no header could be written, makes run return without polling.
		 */
		protected boolean prepareBuffer() {
			if (buffer != null) {
				buffer.setSize(0);
			} else {
				buffer = new ByteArrayStream(4096);
			}
			
			if (writeHeader(buffer)) {
				if (records != null) {
					records.clear();
				} else {
					records = new ArrayList<V>(16);
				}
				
				// The URL is read again on every run.
				url = config.getServerUrl(force);/*获取服务器url*/
				if (httpClient == null) {
					httpClient = new HttpPoster();
				}
				
				return true;
			}
			
			return false;
		}
		
		protected boolean isFull(int size) {
			return (size > 4096);
		}
		
		protected void flushBuffer(int headerSize, int recordCount) {
			final int totalSize = buffer.getSize();
			// Nothing is posted when the buffer holds only the header.
			if (totalSize > headerSize) {
				boolean isSuccess = postPacket(buffer.getBuffer(), totalSize, headerSize, recordCount);
				onFinished(isSuccess, records, recordCount, totalSize - headerSize);
				
				buffer.setSize(headerSize);
				records.clear();
			}
		}
		
		protected abstract int fillRecords(ByteArrayStream buffer, ArrayList<V> records);
		protected abstract void onFinished(boolean isSuccess, ArrayList<V> records, int recordCount, int recordSize);
		
		protected boolean postPacket(byte[] buffer, int totalSize, int headerSize, int recordCount) {
			if (isNetworkAllowed(force)) {/*检测网络状态*/
				
				// The header bytes are rewritten in place with this packet's counts and CRC, so
				// this must come before the post.
				writeChecksum(buffer, totalSize, crc, recordCount);/*填充头部校验信息（会修改buffer）*/
				
				final int result = postWithRetry(buffer, totalSize, force);
				// Only result 1 counts as success; every other code, including -1 from
				// postWithRetry, is a failure.
				if (result == 1) {
					if (debugMode) {
						if (stats != null) {
							stats.addPosted(recordCount, totalSize);
						}
						Log.i("Reporter", (force ? "force ": "") + "post tables: " + recordCount + "(" + totalSize + ")");
					}
					return true;
				} else {
					Log.w("Reporter", (force ? "force ": "") + "post failed " + recordCount + "("+ totalSize + "), result=" + result);
					
					if (decoder != null) {
						final ArrayList<ReportRecord> checkRecords = new ArrayList<ReportRecord>(recordCount + 1);
						// Decodes from byte 10 and expects the records plus the header record.
						final int numChecked = decoder.decode(buffer, 10, totalSize - 10, checkRecords);
						if (numChecked != (recordCount + 1)) {
							Log.w("Reporter", "decode failed: " + numChecked + ", " + (recordCount + 1));
						}
					}
				}
			}
			
			int recordSize = totalSize - headerSize;
			// This is reached only on failure or when the network is not allowed; saving happens
			// without the header. Stats and the log run only when the save succeeded in debug
			// mode.
			if (cacheable && (recordSize > 0) && cacheStore.save(recordCount, buffer, headerSize, recordSize, force) && debugMode) {
				if (stats != null) {
					stats.addCached(recordCount, recordSize);
				}
				
				Log.i("Reporter", "cached " + recordCount + (force? " force ":" normal ") + recordCount + "(" + recordSize + ")");
			}
			return false;
		}
		
		protected int postWithRetry(byte[] buffer, int length, boolean isForced) {
			// At most two attempts. Any server response returns at once whatever its code; only an
			// exception leads to a second attempt, and even then not when the network is no longer
			// allowed.
			for (int retry = 0; retry < 2; ++retry) {
				try {
					final String result = httpClient.post(url, buffer, length);
					final int resultCode = parseResultCode(result);/*解析服务器返回结果*/
					
					if (resultCode != 1) {
						Log.e("Reporter", "server result=" + result);
					}
					return resultCode;
				} catch (Throwable e) {
					if (retry == 1) {
						Log.e("Reporter", "post failed!", e);
					}
					
					if (!isNetworkAllowed(isForced)) {
						break;
					}
				}
			}
			return -1;
		}
	}
	
	/**
	 * For example, "[common]\r\nresult=1\r\n" gives 1; a null response, a missing section or key,
	 * or a value that does not parse gives -1.
	 */
	public static int parseResultCode(String response) {
		if (response == null) {
			return -1;
		}
		
		final String commonSection = "[common]";
		int offset = response.indexOf(commonSection);
		if (offset == -1) {
			return -1;
		}
		
		offset += commonSection.length();
		final String key = "result=";
		// The search starts after the section, so a result= that appears before [common] is
		// ignored.
		offset = response.indexOf(key, offset);
		if (offset == -1) {
			return -1;
		}
		
		offset += key.length();
		try {
			return Integer.parseInt(response.substring(offset, findLineEnd(response, offset)));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Looks for '\r' first and for '\n' only when no '\r' follows start; the end of the string is
	 * used when neither is found.
	 */
	public static int findLineEnd(String str, int start) {
		int index = str.indexOf('\r', start);/*\r\n分割*/
		if (index == -1) {
			index = str.indexOf('\n', start);
		}
		if (index == -1) {
			return str.length();
		}
		
		return index;
	}
	
	public String toString() {
		if (stats != null) {
			return stats.toString();
		} else {
			return super.toString();
		}
	}
}
