/*
 * Converts models to external objects and back by handing each request to a registered
 * subconverter chosen by key and direction. Every request becomes a CvConvertItem placed in one
 * priority queue. The outermost call drains the queue, while calls made from inside a running
 * convert only enqueue, so nested work runs in priority order within the same loop. Any failure
 * clears the whole queue and is rethrown as a CmException.
 */
package com.zenvitec.cv;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//! モデルコンバータ
public class CvModelConverter
{
	HashMap<String, List<ICvSubconverter>> _outgoingSubconvertersDict;
	HashMap<String, List<ICvSubconverter>> _incomingSubconvertersDict;
	ArrayList<CvConvertItem> _convertQueue;
	int _lastConvertItemId = 0;

	public CvModelConverter() {
		_outgoingSubconvertersDict = new HashMap<String, List<ICvSubconverter>>();
		_incomingSubconvertersDict = new HashMap<String, List<ICvSubconverter>>();
		_convertQueue = new ArrayList<CvConvertItem>();
		_lastConvertItemId = 0;
	}
	
	private HashMap<String, List<ICvSubconverter>> subconvertersDictForType(CvConvertType convertType)
	{
		// Each direction has its own key table; any other type is logged and gives null.
		switch (convertType) {
		case Outgoing:
			return _outgoingSubconvertersDict;
		case Incoming:
			return _incomingSubconvertersDict;
		}
		CmLog.warn("unknown converter type " + convertType.toString());
		return null;
	}
	
	public void registerSubconverter(ICvSubconverter subConverter, CvConvertType convertType, String key) {
		Map<String, List<ICvSubconverter>> dict = subconvertersDictForType(convertType);
		if (dict == null) {
			CmLog.error("unknown converter type at registerSubconverter: " + convertType.toString());
			return;
		}
		// Several subconverters may share one key; they are tried in registration order.
		List<ICvSubconverter> subconverters = dict.get(key);
		if (subconverters == null) {
			subconverters = new ArrayList<ICvSubconverter>();
			dict.put(key, subconverters);
		}
		subconverters.add(subConverter);
	}
	
	public void unregisterSubconverter(ICvSubconverter subConverter, CvConvertType convertType, String key) {
		Map<String, List<ICvSubconverter>> dict = subconvertersDictForType(convertType);
		if (dict == null) {
			CmLog.error("unknown converter type at unregisterSubconverter:ofType: " + convertType.toString());
			return;
		}
		List<ICvSubconverter> subconverters = dict.get(key);
		if (subconverters != null) {
			// Removes the first equal entry only; an emptied list stays in the table, so later
			// lookups for this key fail with CV0047 rather than CV0046.
			subconverters.remove(subConverter);
		}
	}

	private void findSubconverterAndConvert(CvConvertItem item)
	{
		// Read before enqueueing: a non-empty queue means a conversion loop further up the stack
		// will run this item.
		final boolean isReentrant = _convertQueue.size() > 0;
		String key = item.context.subconverterKeyOfItem(item);
		if (key == null) {
			throw new CmException("CV0046", "unknown subconverter");
		}
		List<ICvSubconverter> subconverters = subconvertersDictForType(item.convertType).get(key);
		if (subconverters == null) {
			String reason = String.format("subconverter not found for '%s'", key);
			throw new CmException("CV0046", reason);
		}
		
		boolean found = false;
		for (ICvSubconverter subconverter : subconverters) {
			// The first subconverter that accepts the item wins and is stored on it for the loop.
			if (subconverter.accept(item)) {
				item.subconverter = subconverter;
				found = true;
				break;
			}
		}
		if (!found) {
			String reason = String.format("convert item is not accepted by any converters (key = '%s')", key);
			throw new CmException("CV0047", reason);
		}
		
		item.itemId = ++_lastConvertItemId;
		// Orders by priority descending, then itemId ascending: with a queue of p10000 id1 and
		// p500 id2, a new p10000 id3 goes in at index 1. A fresh id makes the search miss, so its
		// negative result gives the insertion point.
		int idx = Collections.binarySearch(_convertQueue, item, new Comparator<CvConvertItem>() {
			@Override
			public int compare(CvConvertItem obj1, CvConvertItem obj2) {
				if (obj1.priority == obj2.priority) {
					return obj1.itemId - obj2.itemId;
				}
				// 大きいものが、小さい側に来る
				return obj2.priority - obj1.priority;
			}
		});
		int i = 0;
		if (idx < 0) {
			 // idx := 順序を維持して要素を追加できる挿入位置
			 i = -idx - 1;
		}
		else {
			i = idx;
		}
		_convertQueue.add(i, item);
		
		// 再入呼び出しではキューに積むだけで、最初の呼び出しがキューを処理する
		if (!isReentrant) {
			try {
				while (_convertQueue.size() > 0) {
					// The converted item itself is removed only after a successful convert, so
					// reentrant items inserted ahead of it run next.
					item = _convertQueue.get(0);
					// The converter reference is set only while this item converts and is cleared
					// in the finally, even on failure.
					item.context.converter = this;
					try {
						CmLog.info("converting " + item.subconverter.getClass().getName());
						item.context.beginSubconverting(item);
						item.subconverter.convert(item);
						item.context.endSubconverting(item);
						// 進捗
						item.context.updateProgress();
						// Removed by object rather than by index, since nested calls may have
						// inserted items ahead of it.
						_convertQueue.remove(item);
					} finally {
						item.context.converter = null;
					}
				}
			} catch (CmException e) {
				CmLog.error(e);
				// Queued items are discarded on any error, so the next call starts with an empty
				// queue and is not treated as nested.
				_convertQueue.clear();
				throw e;
			} catch (Exception e) {
				CmLog.error(e);
				_convertQueue.clear();
				throw new CmException("CV0048", "error in conversion loop.", e);
			}
		}
	}
	
	public Object exportModels(IModel model, CvConvertContext context)
	{
		CvConvertItem item = new CvConvertItem();
		item.convertType = CvConvertType.Outgoing;
		item.context = context;
		item.model = model;
		findSubconverterAndConvert(item);
		// When called from inside a running conversion the item is only queued, so this returns
		// before its subconverter has filled externalRef.
		return item.externalRef;
	}
	
	public IModel importModels(Object externalRef, CvConvertContext context)
	{
		CvConvertItem item = new CvConvertItem();
		item.convertType = CvConvertType.Incoming;
		item.context = context;
		item.externalRef = externalRef;
		findSubconverterAndConvert(item);
		return item.model;
	}
}
