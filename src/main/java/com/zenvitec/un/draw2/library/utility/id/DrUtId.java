package com.zenvitec.un.draw2.library.utility.id;

import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.Locale;

public class DrUtId {
	// NOTE:
	//		This class has private "count" and "prefix" variables instead of
	//		a single variable with "long long" type, and calculates hash value
	//		after Fowler/Noll/Vo hash function.

	// memeber: scalar property (unsigned long long)
	private long m_count;
	public long count() {
		return m_count;
	}

	// memeber: scalar property (unsigned long long)
	private long m_prefix;
	public long prefix() {
		return m_prefix;
	}

	// memeber: scalar property (unsigned int)
	private int m_hash;

	// data utility
	public boolean isEqualToId(DrUtId anId) {
		if (anId == null)        { return false; }
		if (anId == this)        { return true;  }
		if (   anId.m_count  == this.m_count
			&& anId.m_prefix == this.m_prefix) { return true; }
		return false;
	}

	// data utility
	@Override public boolean equals(Object anObject) {
		if (!(anObject instanceof DrUtId)) { return false; }
		return isEqualToId((DrUtId) anObject);
	}

	// data utility
	@Override public int hashCode() {
		return m_hash;
	}

	// data utility - calculate hash
	static int hash(long k1, long k2) {
        final int FNV_prime  = 16777619;
        final int FNV_offset = 0x811c9dc5;

        int h = FNV_offset;
		// 64bit -> 32bit
        h = (h ^ (int)(( k1 >> 32 ) & 0xffffffffL)) * FNV_prime;
        h = (h ^ (int)(( k1       ) & 0xffffffffL)) * FNV_prime;
        h = (h ^ (int)(( k2 >> 32 ) & 0xffffffffL)) * FNV_prime;
        h = (h ^ (int)(( k2       ) & 0xffffffffL)) * FNV_prime;

        return h;
	}

	// data utility - create instance
	public static DrUtId idWithCount(long count, long prefix) {

		// check
		if (count < 0 || prefix < 0) {
			DrUtLogger.error(0, null);
			return null;
		}

		// instantiate
		DrUtId id = new DrUtId();

		// initialize
		id.m_count  = count;
		id.m_prefix = prefix;
		id.m_hash   = hash(count, prefix);

		// return
		return id;
	}

	// data utility - create string (without safe)
	@Override public String toString() {
		return String.format(Locale.getDefault(), "", m_prefix, m_count);
	}
}
