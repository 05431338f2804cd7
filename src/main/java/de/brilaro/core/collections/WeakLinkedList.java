/*
 * Keeps elements through weak references, so an element may be garbage-collected once nothing else
 * refers to it. add and addAll wrap each element in a WeakReference; get and remove(int) unwrap it
 * and yield null for a collected one. iterator and listIterator copy the still-live elements into
 * an ArrayList, and remove(Object) purges cleared references while removing by identity.
 */
package de.brilaro.core.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/** A simple collection using a linked list of weak references */
public class WeakLinkedList<E> implements List<E>
{
	/**
	 * A raw list whose items are all WeakReference objects; size counts cleared references too, so
	 * it can exceed the number of elements an iterator yields.
	 */
	private LinkedList mList = new LinkedList();
	
	public boolean add(Object object)
	{
		return mList.add(new WeakReference(object));
	}
	
	public void add(int index, Object object)
	{
		mList.add(index, new WeakReference(object));
	}
	
	public boolean addAll(Collection collection)
	{
		for( Object object : collection )
			mList.add(new WeakReference(object));
		
		return true;
	}
	
	public boolean addAll(int index, Collection collection)
	{
		throw new RuntimeException("not implemented yet");
	}
	
	public void clear()
	{
		mList.clear();
	}
	
	public boolean contains(Object object)
	{
		throw new RuntimeException("not implemented yet");
	}
	
	public boolean containsAll(Collection collection)
	{
		throw new RuntimeException("not implemented yet");
	}
	
	public E get(int index)
	{
		// Null when the referent has been collected, as well as when null was added.
		return (E) ((WeakReference)mList.get(index)).get(); 
	}
	
	public int indexOf(Object object)
	{
		throw new RuntimeException("not implemented yet");
	}
	
	public boolean isEmpty()
	{
		return mList.isEmpty();
	}
	
	public Iterator<E> iterator()
	{
		// A snapshot of the live referents; removing through the returned iterator changes only
		// the copy.
		Iterator it = mList.iterator();
		ArrayList result = new ArrayList();
		
		while( it.hasNext() )
		{
			Object object = ((WeakReference)(it.next())).get();
			if( object != null )
				result.add(object);
		}
		
		return result.iterator();
	}
	
	public ListIterator listIterator()
	{
		Iterator it = mList.iterator();
		ArrayList result = new ArrayList();
		
		while( it.hasNext() )
		{
			Object object = ((WeakReference)(it.next())).get();
			if( object != null )
				result.add(object);
		}
		
		return result.listIterator();
	}
	
	public ListIterator listIterator(int index)
	{
		throw new RuntimeException("not implemented yet");
	}
	
	public E remove(int index)
	{
		// The slot is removed even if its referent was collected, in which case null is returned.
		WeakReference itemio = (WeakReference)mList.remove(index);
		return (E) itemio.get();
	}
	
	/** Will loop through all items, removing all identical ones and all cleared references */
	public boolean remove(Object object)
	{
		boolean result = false;
		Iterator it = mList.iterator();
		
		while( it.hasNext() )
		{
			WeakReference ware = (WeakReference)it.next();
			Object item = ware.get();
			
			// Cleared references are dropped along the way, so the list can shrink even when
			// result stays false.
			if( item == null )
			{
				it.remove();
				continue;
			}
			else if( item == object )
			{
				// Matching uses == identity rather than equals, and every occurrence is removed,
				// not just the first.
				it.remove();
				result = true;
			}
		}
		
		return result;
	}
	
	public boolean removeAll(Collection collection)
	{
		throw new RuntimeException("not implemented yet");
	}
	
	public boolean retainAll(Collection collection)
	{
		throw new RuntimeException("not implemented yet");
	}
	
	public E set(int index, Object object)
	{
		throw new RuntimeException("not implemented yet");
	}
	
	public int size()
	{
		return mList.size();
	}
	
	public List subList(int fromIndex, int toIndex)
	{
		throw new RuntimeException("not implemented yet");
	}
	
	public Object[] toArray()
	{
		throw new RuntimeException("not implemented yet");
	}
	
	public Object[] toArray(Object[] a)
	{
		throw new RuntimeException("not implemented yet");
	}

	public int lastIndexOf(Object element) {
		// TODO: review and/or implement indexOf
		return 0;
	}
}
