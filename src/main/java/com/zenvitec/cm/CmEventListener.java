/*
 * Keeps event handlers by key, and fire invokes each of them with the same parameter outside the
 * lock. Calls to add or remove made during a fire, including a nested fire, are recorded as pairs
 * in _reserved. They are applied in order when the outermost fire ends, so the map being iterated
 * is not changed by those calls.
 */
package com.zenvitec.cm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CmEventListener<T>
{
	protected Map<Object, ICmEventHandler<T>> _map = null;
	protected boolean _firing = false;
	/**
	 * Flat list of key and handler pairs; a null handler means remove that key.
	 */
	protected ArrayList<Object> _reserved = null;
	private int _fireDepth = 0;

	public void add( Object key, ICmEventHandler<T> f )
	{
		synchronized (this)
		{
			if(f == null)
				return ;
			
			if( !_firing )
			{
				if(_map == null)
					_map = new HashMap<Object, ICmEventHandler<T>>();
				_map.put( key, f );
			}
			else
			{
				if( _reserved == null )
				{
					_reserved = new ArrayList<Object>();
				}
				_reserved.add(key);
				_reserved.add(f);
			}
		}
	}
	public void add( ICmEventHandler<T> f ){
		// The handler is its own key, so adding the same handler twice keeps one entry.
		add( f, f );
	}
	public void remove( Object key )
	{
		synchronized (this)
		{
			if(key == null)
				return ;
			
			if( !_firing )
			{
				if( _map == null )
					return ;
				_map.remove( key );
				if(_map.isEmpty())
					_map = null;
			}
			else
			{
				if( _reserved == null )
				{
					_reserved = new ArrayList<Object>();
				}
				_reserved.add(key);
				_reserved.add( null );
			}
		}
	}
	public void removeAll()
	{
		synchronized (this)
		{
			if( _map != null )
			{
				// During a fire the map is only detached, not cleared, because the running loop
				// still iterates it.
				if( !_firing )
					_map.clear();
				_map = null;
			}
			if( _reserved != null )
			{
				_reserved.clear();
				_reserved = null;
			}
		}
	}

	public boolean isEmpty()
	{
		synchronized (this)
		{
			return _map == null || _map.isEmpty();
		}
	}
		
	public void fire( T param )
	{
		Map<Object, ICmEventHandler<T>> map;
		synchronized (this)
		{
			map = _map;
			if( map == null )
				return ;
			// The depth counts nested fire calls made from handlers; only the outermost exit
			// applies the reserved changes.
			this._fireDepth++;
			this._firing = true;
		}
		
		// handlers run outside the lock; add/remove calls made meanwhile are reserved and applied afterwards
		try{
			// Handlers run in HashMap order, which is not the order they were added.
			for( ICmEventHandler<T> h : map.values() )
			{
				h.invoke(param);
			}
		}
		finally
		{
			synchronized (this)
			{
				this._fireDepth--;
				this._firing = this._fireDepth > 0;
				if( !this._firing && _reserved != null )
				{
					// Pairs are applied in order, so an add and then a remove of one key during a
					// fire leaves it removed.
					for( int i = 0, iEnd = _reserved.size(); i<iEnd; i+=2 )
					{
						Object key = _reserved.get(i);
						ICmEventHandler<T> f = (ICmEventHandler<T>) _reserved.get(i+1);
						if(f != null) {
							if( _map == null )
								_map = new HashMap<Object, ICmEventHandler<T>>();
							_map.put( key, f );
						} else if( _map != null ) {
							_map.remove(key);
						}
					}
					if( _map != null && _map.isEmpty() )
						_map = null;
					_reserved.clear();
					_reserved = null;
				}
			}
		}
	}
}
