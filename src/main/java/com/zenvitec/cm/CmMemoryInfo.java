/*
 * Compares native plus Java heap allocation with a percentage of the Java heap limit; above it,
 * logs the sizes, requests GC and returns false.
 */
package com.zenvitec.cm;

import android.os.Debug;

public class CmMemoryInfo {
    private int mThreshold = 80;

    public CmMemoryInfo()
    {
    }
    
    // 現在のメモリ使用量をチェック し、閾値を超えたらreturn FALSEする
    public boolean checkMemory()
    {
        Runtime runtimeInfo = Runtime.getRuntime();
        
        long allocNativeHeap = Debug.getNativeHeapAllocatedSize();
        long allocJavaHeap =  runtimeInfo.totalMemory() - runtimeInfo.freeMemory();
        long allocTotal = allocNativeHeap + allocJavaHeap;
        long heapMax = runtimeInfo.maxMemory();
    
        // With mThreshold 80 and a maxMemory of 500 MB, the limit is 400 MB.
        if (allocTotal > heapMax * mThreshold / 100) {
            CmLog.info("Low Memory: Allocated: native=%d, java=%d, total=%d, Max=%d",
                    allocNativeHeap, allocJavaHeap, allocTotal, heapMax);
            runtimeInfo.gc();
            return false;
        }
        
        return true;
    }
}
