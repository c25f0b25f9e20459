/*
 * Stores variable-length byte records in blocks inside one random-access store, either a file or
 * an in-memory buffer, behind a 42-byte StateDataHeader at offset 0. Each block starts with a
 * little-endian 4-byte block size and a 4-byte used size, followed by block-size bytes of payload.
 * A used size of 0xFFFFFFFF marks the block free. Callers create or open a store first, then read,
 * write and delete records by block position, and call updateHeader to persist header changes.
 * Free blocks are cached in a list sorted by size, which is built lazily by scanning the store and
 * dropped by cleanup or didReceiveMemoryWarning.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.BytesUtils;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StateData {

	/**
	 * Position value meaning "no record": readData returns null for it, and writeData then places
	 * the data in a free or appended block without freeing an old one.
	 */
	public static final long INVALID_STATE_DATA_POSITION = -1L;
	/**
	 * Stored in a block's used-size field to mark the block free; writeData also takes it as "no
	 * preferred block size".
	 */
	public static final long INVALID_STATE_DATA_SIZE = 0xFFFFFFFFL;
	/**
	 * Smallest payload size that calcSuitableBlockSize hands out; a split remainder must hold at
	 * least this plus its 8-byte header.
	 */
	private static final long MIN_BLOCK_SIZE = 64L;
	/**
	 * Width of each of the two uint32 fields in a block header; their sum, 8, is the header length
	 * used in all position arithmetic.
	 */
	private static final int SIZE_OF_STATE_DATA_SIZE = 4;

	/**
	 * Null until a create or open method succeeds, and null again after destroy or a rejected
	 * openCore; most methods assume it is set.
	 */
	private IRandomIO file = null;
	private StateDataHeader header = new StateDataHeader();

	private class StateDataBlockInfo {
		public long position;
		public long blockSize;
	}
	/**
	 * Cache of free blocks ordered by block size, then position. Null means not built: add and
	 * remove calls are then skipped, and the next searchFreeBlock rebuilds the cache from the
	 * store.
	 */
	private List<StateDataBlockInfo> freeBlockInfoList = null;

	/**
	 * Walks blocks from a start position by following each block's size field, reading the store
	 * through a 4096-byte window so most headers need no separate read.
	 */
	private class StateDataBlockIterator {
		private IRandomIO file;
		long nextPosition;
		long windowPosition;
		byte[] window;

		/**
		 * Store length at construction; blocks appended later are not visited.
		 */
		long lastPosition;

		long currentPosition;
		long blockSize;
		long usedSize;

		private static final int BLOCK_ITERATOR_WINDOW_SIZE = 4096;

		public StateDataBlockIterator(IRandomIO file, long position) throws IOException {
			this.file = file;

			nextPosition = position;
			windowPosition = -1;
			window = null;

			lastPosition = file.length();

			currentPosition = -1;
			blockSize = 0;
			usedSize = 0;
		}

		public boolean next() throws IOException {
			currentPosition = nextPosition;

			// Stops once fewer than 8 header bytes remain before the recorded end.
			if (currentPosition + 8 > lastPosition) {
				return false;
			}


			//window read
			if ((window == null) || (windowPosition + window.length < currentPosition + 8)) {
				file.seek(currentPosition);
				windowPosition = currentPosition;
				if ((window == null) || (window.length != BLOCK_ITERATOR_WINDOW_SIZE)) {
					window = new byte[BLOCK_ITERATOR_WINDOW_SIZE];
				}
				int windowLength = file.read(window);
				// A short read near the end leaves a shorter window, so the bounds test above uses
				// the real byte count; the next reload allocates a full-size buffer again.
				if (windowLength < BLOCK_ITERATOR_WINDOW_SIZE) {
					byte[] newWindow = new byte[windowLength];
					System.arraycopy(window, 0, newWindow, 0, windowLength);
					window = newWindow;
				}
			}

			//block header: block size and used size
			blockSize = BytesUtils.readUInt32LE(window, (int)(currentPosition - windowPosition));
			usedSize = BytesUtils.readUInt32LE(window, (int)(currentPosition - windowPosition + 4));

			// The next header follows this block's 8-byte header and its payload; for example, a
			// block at 42 with size 64 leads to 114.
			nextPosition = currentPosition + 8 + blockSize;

			return true;
		}

		public long getCurrentPosition() {
			return currentPosition;
		}
		public long getBlockSize() {
			return blockSize;
		}
		public long getUsedSize() {
			return usedSize;
		}
	}

	/**
	 * Closes the store, logging a close error instead of throwing it, and drops the free-block
	 * cache; the instance needs a new create or open before further use.
	 */
	public void destroy(){
		if(null != file){
			try {
				file.close();
			} catch (IOException e) {
				CmLog.error(e, "StateData.destroy error in close() ");
			}
			file = null;
		}
		freeBlockInfoList = null;
	}

	/**
	 * Rebuilds the free list by scanning every block after the header and inserting each one whose
	 * used size is the free marker; IO errors become CmException.
	 */
	private void makeFreeBlockInfo()
	{
		freeBlockInfoList = new ArrayList<StateDataBlockInfo>();
		try {
			StateDataBlockIterator iterator = new StateDataBlockIterator(file, header.getHeaderSize());
			while (iterator.next()) {
				if (INVALID_STATE_DATA_SIZE == iterator.getUsedSize()) {
					addFreeBlockInfoCore(iterator.getCurrentPosition(), iterator.getBlockSize());
				}
			}
		} catch (IOException e) {
			throw new CmException("MD0001", "IOException occurred in makeFreeBlockInfo", e);
		}
	}

	private void addFreeBlockInfo(long position, long blockSize)
	{
		if(null == freeBlockInfoList){
			return;
		}

		addFreeBlockInfoCore(position, blockSize);
	}

	private void removeFreeBlockInfo(long position, long blockSize)
	{
		if(null == freeBlockInfoList){
			return;
		}

		StateDataBlockInfo info = new StateDataBlockInfo();
		info.position = position;
		info.blockSize = blockSize;
		int index = indexOfFreeBlockInfo(info);
		// Removes only an exact match on position; if no cached entry has this position, the list
		// is left unchanged.
		if ((index >= freeBlockInfoList.size()) || (freeBlockInfoList.get(index).position != info.position)) {
			return;
		}
		freeBlockInfoList.remove(index);
	}

	/**
	 * Returns the smallest free block whose size is at least size, taking the lowest position
	 * among equal sizes, or null if none is large enough; the block stays in the list.
	 */
	private StateDataBlockInfo searchFreeBlock(long size)
	{
		if (null == freeBlockInfoList) {
			makeFreeBlockInfo();
		}

		// The probe's position of -1 sorts before every real entry of the same size, so the search
		// lands on the first entry with blockSize >= size; for example, sizes [64, 128, 128] with
		// size 100 give index 1.
		StateDataBlockInfo info = new StateDataBlockInfo();
		info.position = -1;
		info.blockSize = size;
		int index = indexOfFreeBlockInfo(info);
		if(index < freeBlockInfoList.size()){
			return freeBlockInfoList.get(index);
		}
		else{
			return null;
		}
	}

	private int indexOfFreeBlockInfo(StateDataBlockInfo info)
	{
		int index = Collections.binarySearch(freeBlockInfoList, info, new Comparator<StateDataBlockInfo>() {
			@Override
			public int compare(StateDataBlockInfo lInfo, StateDataBlockInfo rInfo)
			{
 				if (lInfo.blockSize < rInfo.blockSize) {
 					return -1;
 				}
 				if (lInfo.blockSize > rInfo.blockSize) {
 					return 1;
 				}
 				if (-1 == lInfo.position) {
 					return -1;
 				}
 				if (-1 == rInfo.position) {
 					return 1;
 				}
 				if (lInfo.position < rInfo.position) {
 					return -1;
 				}
 				if (lInfo.position > rInfo.position) {
 					return 1;
 				}
 				return 0;
			}
		});
		// binarySearch encodes a missing key as -(insertion point) - 1; this turns -3 back into 2,
		// the slot that keeps the list sorted.
		if (index < 0) {
			index = -(index + 1);
		}
		return index;
	}

	private void addFreeBlockInfoCore(long position, long blockSize)
	{
		StateDataBlockInfo info = new StateDataBlockInfo();
		info.position = position;
		info.blockSize = blockSize;
		int index = indexOfFreeBlockInfo(info);
		this.freeBlockInfoList.add(index, info);
	}

	/**
	 * Opens the file read-write and writes a fresh header; it returns false only if the file
	 * cannot be opened.
	 */
	public boolean createFile(File applyfile)
	{
		try {
			file = new RandomFileIO(applyfile, "rw");
		} catch (FileNotFoundException e) {
			return false;
		}
		return createCore();
	}

	public boolean createWithBuffer()
	{
		file = new RandomMemoryIO();
		return createCore();
	}

	/**
	 * Writes the default header, then sets the store length to exactly the header size, so the
	 * store holds no blocks.
	 */
	private boolean createCore() {
		updateHeader();
		try {
			file.setLength(StateDataHeader.SIZE_OF_HEADER);
			return true;
		} catch (IOException e) {
			throw new CmException("MD0004", "IOException occurred in createFile", e);
		}
	}

	/**
	 * Returns false when the file does not exist, cannot be opened, or is rejected by openCore.
	 */
	public boolean openFile(File applyfile, boolean readOnly)
	{
		if(!applyfile.exists()){
			return false;
		}
		try {
			String mode = readOnly ? "r" : "rw";
			file = new RandomFileIO(applyfile, mode);
		} catch (FileNotFoundException e) {
			CmLog.error("failed to openFile: %s", applyfile.getName());
			return false;
		}
		return openCore();
	}

	public boolean openWithBuffer(byte []inBuffer, boolean duplicate)
	{
		file = new RandomMemoryIO(inBuffer, duplicate);
		return openCore();
	}


	/**
	 * Accepts the store only if its first bytes equal FILEID_V1 and a full header can be read. On
	 * rejection the store is closed, with close errors ignored, and file is set to null; an IO
	 * error during reading throws CmException before that step.
	 */
	public boolean openCore() {
		boolean res = true;
		byte[] buf;
		try {
			int len = StateDataHeader.FILEID_V1.length;
			buf = new byte[len];
			file.seek(0);
			if (file.read(buf) < len) {
				res = false;
			} else  if (Arrays.equals(buf, StateDataHeader.FILEID_V1)) {
				res = openFileCore();
				if(res != true){
					CmLog.error("failed to openFileCore");
				}
			} else {
				res = false;
			}
		} catch (IOException e) {
			throw new CmException("MD0002", "IOException occurred in openCore", e);
		}

		if (!res) {
			try {
				file.close();
			} catch (IOException e) {
			}
			file = null;
		}
		return res;
	}

	/**
	 * Only memory-backed stores yield a byte array; file-backed stores give null.
	 */
	public byte[] getResultBuffer(){
		if(file instanceof RandomMemoryIO){
			return ((RandomMemoryIO)file).getByteArray(true);
		}
		else{
			return null;
		}
	}

	/**
	 * Reads the whole 42-byte header into the header object, replacing its defaults; a short read
	 * returns false.
	 */
	private boolean openFileCore() {
		try {
			byte[] buf = new byte[StateDataHeader.SIZE_OF_HEADER];
			file.seek(0);
			if (file.read(buf) < StateDataHeader.SIZE_OF_HEADER) {
				CmLog.error("failed to openFileCore - header length error");
				return false;
			}
			header.readFromBytes(buf, 0);
		} catch (IOException e) {
			throw new CmException("MD0003", "IOException occurred in reading file header", e);
		}

		return true;
	}

	/**
	 * Returns the payload of the block at pos, sized by the used-size field at pos + 4, or null on
	 * INVALID_STATE_DATA_POSITION, a short field read, or a used size larger than the bytes after
	 * the header. The free marker 0xFFFFFFFF exceeds Integer.MAX_VALUE, so a freed block also
	 * yields null.
	 */
	public byte[] readData(long pos)
	{
		byte[] b = null;

		if (INVALID_STATE_DATA_POSITION == pos) {
			return null;
		}

		try {
			file.seek(pos + SIZE_OF_STATE_DATA_SIZE);

			byte[] buf = new byte[SIZE_OF_STATE_DATA_SIZE];
			if (file.read(buf) != SIZE_OF_STATE_DATA_SIZE) {
				CmLog.error("StateData: cannot read block size at %l", pos);
				return null;
			}
			long blockSize = BytesUtils.readUInt32LE(buf, 0);

			// Bytes remaining in the store after this block's 8-byte header.
			long available = file.length() - (pos + SIZE_OF_STATE_DATA_SIZE + SIZE_OF_STATE_DATA_SIZE);
			if (blockSize > available || blockSize > Integer.MAX_VALUE) {
				CmLog.error("StateData: invalid block size at %d", pos);
				return null;
			}

			b = new byte[(int)blockSize];
			file.read(b);

		} catch (IOException e) {
			throw new CmException("MD0005", "IOException occurred in readData", e);
		}
		return b;
	}

	/**
	 * Lets calcSuitableBlockSize choose the size if a new block has to be appended.
	 */
	public long writeData(ByteData data, long pos)
	{
		return writeData(data, pos, StateData.INVALID_STATE_DATA_SIZE);
	}

	/**
	 * Returns 64 for sizes up to 64. Otherwise it returns the power of two with one more bit than
	 * size, capped at size + 524288: 100 gives 128, 128 gives 256, and 1048576 gives 1572864
	 * instead of 2097152.
	 */
	private static long calcSuitableBlockSize(long size)
	{
		long ret = MIN_BLOCK_SIZE;
		if (MIN_BLOCK_SIZE >= size) {
			return ret;
		}

		ret = 1;
		long max = size + 524288L;
		while (size > 0) {
			ret *= 2;
			size /= 2;
			if(max < ret){
				return max;
			}
		}
		return ret;
	}

	/**
	 * Reads the first header field at pos, which is the block's payload capacity.
	 */
	private long readBlockSize(long pos)
		throws IOException
	{
		file.seek(pos);
		byte[] buf = new byte[SIZE_OF_STATE_DATA_SIZE];
		file.read(buf);
		return BytesUtils.readUInt32LE(buf, 0);
	}

	/**
	 * A null blockSize or usedSize skips that field and leaves it unchanged; zero padding follows
	 * the data only when data is given.
	 */
	private void writeBlock(long pos, Long blockSize, Long usedSize, ByteData data, int paddingSize)
		throws IOException
	{
		file.seek(pos);
		if (null != blockSize) {
			byte[] buf = new byte[SIZE_OF_STATE_DATA_SIZE];
			BytesUtils.writeUInt32LE(buf, 0, blockSize);
			file.write(buf);
		}
		else {
			// Advancing pos here means pos + 4 in the usedSize branch below names the payload
			// start in both cases.
			pos += SIZE_OF_STATE_DATA_SIZE;
			file.seek(pos);
		}

		if (null != usedSize) {
			byte[] buf = new byte[SIZE_OF_STATE_DATA_SIZE];
			BytesUtils.writeUInt32LE(buf, 0, usedSize);
			file.write(buf);
		}
		else {
			file.seek(pos + SIZE_OF_STATE_DATA_SIZE);
		}

		if (null != data) {
			file.write(data.getByteArray(), 0, data.getLength());

			if (paddingSize > 0 ) {
				byte[] buf = new byte[paddingSize];
				Arrays.fill(buf, (byte)0);
				file.write(buf);
			}
		}
	}

	/**
	 * Returns the block position now holding data, which may differ from pos. A block large enough
	 * is rewritten in place; otherwise the data goes to the smallest fitting free block or a new
	 * block at the end, and the old block is then freed. blockSize applies only to an appended
	 * block and is replaced when invalid or smaller than the data.
	 */
	public long writeData(ByteData data, long pos, long blockSize)
	{
		try {
			long usedSize = data.getLength();
			long oldUsedSize = INVALID_STATE_DATA_SIZE;

			long newPos = pos;

			boolean hasPos = (INVALID_STATE_DATA_POSITION != pos);
			if ( hasPos ) {
				// Holds the old block's capacity, used both for the in-place check and when
				// freeing the block below.
				oldUsedSize = readBlockSize(pos);
				if ( usedSize <= oldUsedSize ) {
					//the data fits into the existing block
					writeBlock(pos, null, usedSize, data, 0);
					return pos;
				}
			}

			// The search runs before the old block is freed, so the old block is never picked for
			// its own data.
			StateDataBlockInfo info = searchFreeBlock(usedSize);
			if (null != info) {
				//reuse a free block, splitting off the unused rest
				newPos = info.position;
				writeBlock(newPos, null, usedSize, data, 0);
				removeFreeBlockInfo(newPos, info.blockSize);
				long oldBlockSize = info.blockSize;

				// For example, a free block of 1024 receiving 100 bytes shrinks to 128. The
				// remaining 896 is at least 72, so a free block of 1024 - 136 = 888 starts at
				// newPos + 136, keeping the total span at 1032 bytes.
				long shrinkedBlockSize = StateData.calcSuitableBlockSize(usedSize);
				if (oldBlockSize > shrinkedBlockSize) {
					long restSize = oldBlockSize - shrinkedBlockSize;
					// The remainder must fit an 8-byte header plus a 64-byte minimum payload;
					// otherwise the whole block stays with the data.
					if (restSize >=  MIN_BLOCK_SIZE + (SIZE_OF_STATE_DATA_SIZE + SIZE_OF_STATE_DATA_SIZE)) {
						writeBlock(newPos, shrinkedBlockSize, null, null, 0);
						long p = newPos + SIZE_OF_STATE_DATA_SIZE + SIZE_OF_STATE_DATA_SIZE + shrinkedBlockSize;
						long s = oldBlockSize - (SIZE_OF_STATE_DATA_SIZE + SIZE_OF_STATE_DATA_SIZE + shrinkedBlockSize);
						writeBlock(p, s, INVALID_STATE_DATA_SIZE, null, 0);
						addFreeBlockInfo(p, s);
					}
				}
			}
			else {
				//no free block found: append a new block at the end
				long blockSizeToWrite = blockSize;
				if ( blockSize == INVALID_STATE_DATA_SIZE || blockSize < usedSize) {
					blockSizeToWrite = StateData.calcSuitableBlockSize(usedSize);
				}

				// Zero padding fills the appended block to its full size, so the next header
				// begins right after it.
				newPos = file.length();

				long paddingSize = blockSizeToWrite - usedSize;
				writeBlock(newPos, blockSizeToWrite, usedSize, data, (int)paddingSize);
			}

			if (hasPos) {
				// The old block is marked free only after the data has been written elsewhere, and
				// its capacity read earlier goes into the free list.
				writeBlock(pos, null, INVALID_STATE_DATA_SIZE, null, 0);
				addFreeBlockInfo(pos, oldUsedSize);
			}

			return newPos;

		} catch (IOException e) {
			throw new CmException("MD0006", "IOException occurred in writeData", e);
		}
	}

	/**
	 * Marks the block free without changing its size or payload bytes; later writes can reuse it,
	 * or cleanup can merge it away.
	 */
	public void deleteData(long pos)
	{
		try {
			long blockSize = readBlockSize(pos);
			writeBlock(pos, null, INVALID_STATE_DATA_SIZE, null, 0);
			addFreeBlockInfo(pos, blockSize);
		} catch ( IOException e) {
			throw new CmException("MD0007", "IOException occurred in deleteData", e);
		}
	}

	public StateDataHeader getHeader()
	{
		return header;
	}

	/**
	 * Serializes the header object into the first 42 bytes; header setters change only memory
	 * until this runs.
	 */
	public void updateHeader()
	{
		try {
			byte[] buf = new byte[StateDataHeader.SIZE_OF_HEADER];
			header.writeToBytes(buf, 0);
			file.seek(0);
			file.write(buf);
		} catch (IOException e ) {
			throw new CmException("MD0008", "IOException occurred in updateHeader", e);
		}
	}

	/**
	 * Merges each run of adjacent free blocks into its first block, and truncates the store after
	 * a trailing free run, flushing after the cut. The cached list is dropped first because the
	 * block layout changes.
	 */
	public void cleanup()
	{
		if (null != freeBlockInfoList) {
			freeBlockInfoList = null;
		}

		try {
			StateDataBlockIterator iterator = new StateDataBlockIterator(file, header.getHeaderSize());
			scan : while (true) {
				long freeStart = INVALID_STATE_DATA_POSITION;
				while (iterator.next()) {
					if (INVALID_STATE_DATA_SIZE == iterator.getUsedSize()) {
						if (-1 == freeStart) {
							freeStart = iterator.getCurrentPosition();
						}
						continue;
					}
					if (-1 != freeStart) {
						// The merged size spans from the first free payload up to the used block;
						// for example, free blocks at 42 and 114, each of size 64, before a used
						// block at 186 give 186 - 42 - 8 = 136.
						long size = iterator.getCurrentPosition() - freeStart - (SIZE_OF_STATE_DATA_SIZE + SIZE_OF_STATE_DATA_SIZE);
						file.seek(freeStart);
						byte[] buf = new byte[SIZE_OF_STATE_DATA_SIZE];
						BytesUtils.writeUInt32LE(buf, 0, size);
						file.write(buf);
						// Restarting the outer loop resets freeStart, while the iterator continues
						// after the used block.
						continue scan;
					}
				}
				if (-1 != freeStart) {
					// A free run reaching the end is removed entirely by cutting the store at its
					// first header.
					file.setLength(freeStart);
					flush();
				}
				break;
			}
		} catch (IOException e) {
			throw new CmException("MD0009", "IOException occurred in cleanup", e);
		}
	}

	public void flush() {
		try {
			file.flush();
		} catch (IOException e) {
			throw new CmException("MD0010", "IOException occurred in cleanup", e);
		}
	}
	/**
	 * The next write that searches for a free block rebuilds the list by scanning the store.
	 */
	public void didReceiveMemoryWarning()
	{
		if (null != freeBlockInfoList) {
			freeBlockInfoList = null;
		}
	}

}
