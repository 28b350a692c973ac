package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.util.AssertException;

/**
 * A list that stores objects based on an index.
 * <p>This list can be backed by another arraylist. Elements that have not been set locally are duplicated from the
 * backing list when they are first read, so that as few elements as possible are copied.</p>
 */
@SuppressWarnings("unchecked")
public abstract class SparseArrayList<T extends Element> extends ArrayList {
  private Element parentElement;
  private ArrayList<T> sourceList;
  private int firstIndex;

  /**
   * Constructs an empty list.
   *
   */
  protected SparseArrayList(Element parent) {
    super();
    this.parentElement = parent;
  }

  /**
   * Constructs a list containing the elements of the specified
   * collection, in the order they are returned by the collection's
   * iterator.
   *
   * @param c the collection whose elements are to be placed into this list.
   * @throws NullPointerException if the specified collection is null.
   */
  protected SparseArrayList(List<T> c, Element parent) {
    super(c);
    this.parentElement = parent;
  }

  /**
   * Constructs an empty list with the specified initial capacity.
   *
   * @param   initialCapacity   the initial capacity of the list.
   * @exception IllegalArgumentException if the specified initial capacity
   *            is negative
   */
  protected SparseArrayList(int initialCapacity, Element parent) {
    super(initialCapacity);
    this.parentElement = parent;
  }
  
  /** Returns an empty list backing a second list. Any elements set will be copied into this list.
   * Unset elements will be retrieved from the copyFromList.
   * @param copyFromList the list to get unset elements from.
   * @param indexElementZero the index of the first element in the copyFromList. This assumes all elements in the copyFrommList past the
   * indexElementZero element are accounted for here.
   */
  protected SparseArrayList(ArrayList<T> copyFromList, int indexElementZero) {
    this.sourceList = copyFromList;
    this.firstIndex = indexElementZero;
  }

  /**
   * If this list is not backed, then do nothing. This function fills all null elements from row to
   * row + numRows - 1 from the backing list. Elements have their parent (if the element is aware) set appropriately.
   *
   */
  private void fillRange(int indexStart, int numRows) {
    if (!isBacked())
      return;

    padTo(indexStart);

    int indexSrc = indexStart;
    // Local slot indexDest maps to source index indexDest + firstIndex; after padTo(indexStart),
    // firstIndex is at most indexStart, so indexDest is never negative.
    int indexDest = indexSrc - firstIndex;
    while (indexSrc < indexStart + numRows) {
      // A slot counts as unset when it lies past the local end or holds null; slots already set
      // locally are left untouched.
      if (indexDest >= super.size() || super.get(indexDest) == null) {
        // Elements read from the backing list are duplicated rather than shared, so later changes
        // through this list never alter the source list.
        T element = (T) sourceList.get(indexSrc).duplicate(1, 1);
        if (indexDest < super.size())
          super.set(indexDest, element);
        else
          super.add(element);
        element.setParent(parentElement);
      }

      indexSrc++;
      indexDest++;
    }
  }

  /**
   * If this list is not backed, then do nothing. Otherwise pads the underlying list with nulls so that it
   * covers the given index.
   *
   * @param index the index to pad to.
   */
  private void padTo(int index) {
    if (!isBacked())
      return;

    // Padding before the first local slot inserts nulls at the front and lowers firstIndex; e.g.
    // firstIndex 5 and index 2 inserts 3 nulls and sets firstIndex to 2.
    if (index < firstIndex) {
      int numInsert = firstIndex - index;
      while (numInsert-- > 0)
        super.add(0, null);
      this.firstIndex = index;
    } else if (index - (firstIndex + super.size()) > 0) {
      int numAdd = index - (firstIndex + super.size());
      while (numAdd-- > 0)
        super.add(null);
    }

  }

  private boolean isBacked() {
    return sourceList != null;
  }

  @Override
  public void removeRange(int fromIndex, int toIndex) {
    // Range removal is only expected on an unbacked list, where fillRange does nothing and indexes
    // map directly.
    DebugException2.breakIf(isBacked());
    fillRange(fromIndex, toIndex - fromIndex);
    super.removeRange(fromIndex, toIndex);
  }

  /**
   * Sets the parent of this List and all elements contained herein.
   *
   */
  public void setParent(ElementTable parent) {
    this.parentElement = parent;
    for (Iterator iterator = this.iterator(); iterator.hasNext();) {
      Element element = (Element) iterator.next();
      if (element != null)
        element.setParent(parent);
    }
  }

  /**
   * Appends the specified element to the end of this list.
   *
   */
  public boolean addElement(T element) {
    // When backed, the local list is first padded to cover every source index, so the appended
    // element lands after all of them.
    if (isBacked())
      padTo(sourceList.size());
    boolean added = super.add(element);
    // Every element added through this list takes this list's parent element.
    element.setParent(this.parentElement);
    return added;
  }

  /**
   * Appends the specified element to the end of this list.
   *
   * @param       o element to be appended to this list.
   * @return      the result of adding the element to the underlying list.
   */
  @Override
  public boolean add(Object o) {
    return addElement((T)o);
  }
  
  /**
   * Inserts the specified element at the specified position in this
   * list. Shifts the element currently at that position (if any) and
   * any subsequent elements to the right (adds one to their indices).
   *
   * @param index position at which the element is inserted
   * @param element element to be inserted
   * @throws IndexOutOfBoundsException if index is out of range
   *                (<tt>index &lt; 0 || index &gt; size()</tt>).
   */
  public void insertElement(int index, T element) {
    DebugException2.breakIf(isBacked());

    padTo(index);
    // Insertion shifts local slots, which only lines up with outside indexes when the local list
    // starts at index 0.
    DebugException2.breakIf(firstIndex != 0);
    super.add(index - firstIndex, element);
    element.setParent(this.parentElement);
  }
  
  /**
   * Inserts the specified element at the specified position in this
   * list. Shifts the element currently at that position (if any) and
   * any subsequent elements to the right (adds one to their indices).
   *
   * @param index position at which the element is inserted
   * @param element element to be inserted
   * @throws IndexOutOfBoundsException if index is out of range
   *                (<tt>index &lt; 0 || index &gt; size()</tt>).
   */
  @Override
  public void add(int index, Object element) {
    insertElement(index, (T) element);
  }

  /**
   * Appends all of the elements in the specified Collection to the end of
   * this list, in the order that they are returned by the
   * specified Collection's Iterator.
   *
   * @param coll elements to be inserted into this list.
   * @return <tt>true</tt> if this list changed as a result of the call.
   * @throws NullPointerException if the specified Collection is null.
   */
  @Override
  public boolean addAll(Collection coll) {
    DebugException2.breakIf(isBacked());

    // This padding only takes effect if the breakIf check above does not stop the call.
    if (isBacked())
      padTo(sourceList.size());
    boolean addAll = super.addAll(coll);
    // Parents are set only after the elements are in the list; a null element in the collection
    // throws here, after it was already added.
    for (Iterator iterator = coll.iterator(); iterator.hasNext();) {
      Element element = (Element) iterator.next();
      element.setParent(this.parentElement);
    }
    return addAll;
  }

  /**
   * Inserts all of the elements in the specified Collection into this
   * list, starting at the specified position.  Shifts the element
   * currently at that position (if any) and any subsequent elements to
   * the right (increases their indices).  The new elements will appear
   * in the list in the order that they are returned by the
   * specified Collection's iterator.
   *
   * @param index index at which to insert first element
   *		    from the specified collection.
   * @param coll elements to be inserted into this list.
   * @return <tt>true</tt> if this list changed as a result of the call.
   * @throws IndexOutOfBoundsException if index out of range <tt>(index
   * 		  &lt; 0 || index &gt; size())</tt>.
   * @throws NullPointerException if the specified Collection is null.
   */
  @Override
  public boolean addAll(int index, Collection coll) {
    DebugException2.breakIf(isBacked());

    padTo(index);
    DebugException2.breakIf(this.firstIndex != 0);
    boolean addAll = super.addAll(index - this.firstIndex, coll);
    for (Iterator iterator = coll.iterator(); iterator.hasNext();) {
      Element element = (Element) iterator.next();
      element.setParent(this.parentElement);
    }
    return addAll;
  }

  /**
   * Returns the element at the specified position in this list.
   *
   */
  public T getElement(int index) {

    // Reading an index first copies that element from the backing list if it has not been set
    // locally, so get can change the underlying storage.
    fillRange(index, 1);
    return (T) super.get(index - firstIndex);
  }

  @Override
    public Object get(int i) {
    return getElement(i);
  }

  /**
   * Replaces the element at the specified position in this list with
   * the specified element.
   *
   * @param index index of element to replace.
   * @param element element to be stored at the specified position.
   * @return the element previously at the specified position.
   */
  public T setElement(int index, T element) {
    // Padding to index + 1 puts a slot at index before the set, so setting an index past the local
    // end does not throw on a backed list; the new element's parent is not set here.
    padTo(index);
    padTo(index+1);
    return (T) super.set(index - firstIndex, element);
  }

  @Override
    public Object set(int index, Object elem) {
    return setElement(index,(T) elem);

  }


  /**
   * Removes the element at the specified position in this list.
   * Shifts any subsequent elements to the left (subtracts one from their
   * indices).
   *
   * @param index the index of the element to removed.
   * @return the element that was removed from the list.
   */
  public T removeElement(int index) {
    DebugException2.breakIf(isBacked());

    padTo(index);
    DebugException2.breakIf(firstIndex != 0);
    return (T) super.remove(index - firstIndex);
  }

  @Override
  public Object remove(int i) {
    return removeElement(i);
   }



  /**
   * A backed list reports the backing list's size, or the end of the local slots if elements were appended past it.
   */
  @Override
  public int size() {
    if (!isBacked())
      return super.size();
    else
      return Math.max(sourceList.size(), firstIndex + super.size());
  }

  @Override
  public boolean isEmpty() {
    if (!isBacked())
      return super.isEmpty();
    else
      return sourceList.isEmpty();
  }

  @Override
  public ListIterator<T> listIterator(int index) {
    // Iterators and sublists would see the raw local slots, nulls and the firstIndex offset
    // included, so they are only allowed on unbacked lists.
    AssertException._assert(!isBacked());
    return super.listIterator(index);
  }

  @Override
  public ListIterator<T> listIterator() {
    AssertException._assert(!isBacked());
    return super.listIterator();
  }

  @Override
  public Iterator<T> iterator() {
    AssertException._assert(!isBacked());
    return super.iterator();
  }

  @Override
  public List<T> subList(int fromIndex, int toIndex) {
    AssertException._assert(!isBacked());
    return super.subList(fromIndex, toIndex);
  }
}
