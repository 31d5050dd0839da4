package com.alnetra.handysafe.model;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a collection of item ids.
 * <p>
 * The class is variable-length.
 * </p>
 * TODO Update iterators (and indices) when deleting an id.
 */
public class ItemCollection {
   /**
    * Ids are kept in insertion order and duplicates are not removed.
    */
   private ArrayList<Integer> iIdArray;

   /**
    * Creates an empty collection.
    */
   public ItemCollection() {
      iIdArray = new ArrayList<Integer>();
   }

   /**
    * Creates a collection containing a specified array of ids.
    */
   public ItemCollection(int[] aIdArray) {
      iIdArray = new ArrayList<Integer>();
      // An empty array leaves the collection empty; a null array throws NullPointerException from
      // the for-each loop.
      AppendL(aIdArray);
   }

   /**
    * Appends a single id and may expand the collection.
    * 
    * @param aId the id to append
    */
   public void AppendL(int aId) {
      iIdArray.add(aId);
   }

   /**
    * Appends an array of ids and will expand the collection.
    * 
    * @param aIdArray the ids to append
    */
   public void AppendL(int[] aIdArray) {
      ArrayList<Integer> a = iIdArray;
      for (int v : aIdArray) {
         a.add(v);
      }
   }

   /**
    * Tells if the collection has no items.
    * 
    * @return true if no items
    */
   public boolean IsEmpty() {
      return iIdArray.isEmpty();
   }

   /**
    * Returns the number of elements in the collection.
    *
    * @return the collection count
    */
   public int Count() {
      return iIdArray.size();
   }

   /**
    * Returns a copy of the ids in the collection.
    */
   public int[] Array() {
      ArrayList<Integer> a = iIdArray;
      // Returns a new array on every call, so changing it never alters the collection. An empty
      // collection gives a zero-length array.
      int[] result = new int[a.size()];
      int i = 0;
      for (int v : a) {
         result[i++] = v;
      }
      return result;
   }

   /**
    * Iterator class.
    */
   public class TIterator {
      /**
       * The current iteration index.
       */
      private int iIndex;

      /**
       * Creates an iterator (with index 0).
       */
      private TIterator() {
      }

      /**
       * Creates an iterator.
       * 
       * @param aIndex the index of the first item to visit
       */
      private TIterator(int aIndex) {
         // The index is not checked. A start at or past the end makes IsDone true at once, and a
         // negative start makes CurrentId throw.
         iIndex = aIndex;
      }

      /**
       * Starts the iteration over from the start of the collection.
       */
      public void First() {
         iIndex = 0;
      }

      /**
       * Advances the iterator to the next item in the collection.
       */
      public void Next() {
         ++iIndex;
      }

      /**
       * Return true if there are no more items in the collection
       * to iterate over.
       *
       * @return true if no more items, false otherwise
       */
      public boolean IsDone() {
         // The size is read on every call, so ids appended during iteration are still visited.
         return iIndex >= iIdArray.size();
      }

      /**
       * Returns the current item's id.
       */
      public int CurrentId() {
         // Valid only while IsDone is false; otherwise get throws IndexOutOfBoundsException.
         return iIdArray.get(iIndex);
      }

      /**
       * Opens the current item and returns it.
       * 
       * @param aSession the session
       * @exception IOException
       */
      public MItem CurrentItemL(Model.Session aSession) throws IOException {
         return aSession.OpenItemL(CurrentId());
      }

      /**
       * Opens the current item as a card and returns it, or null if it
       * is not a card.
       * 
       * @param aSession the session
       * @exception IOException
       */
      public MCard CurrentCardL(Model.Session aSession) throws IOException {
         MItem it = CurrentItemL(aSession);
         // Returns null for an item of another kind; IOException from opening still propagates.
         return (it instanceof MCard) ? (MCard) it : null;
      }

      /**
       * Opens the current item as a folder and returns it, or null if it
       * is not a folder.
       * 
       * @param aSession the session
       * @exception IOException
       */
      public MFolder CurrentFolderL(Model.Session aSession) throws IOException {
         MItem it = CurrentItemL(aSession);
         return (it instanceof MFolder) ? (MFolder) it : null;
      }
   }

   /**
    * Creates an iterator.  The created iterator will be an
    * interface to this collection.
    */
   public TIterator Iterator() {
      // The iterator is an inner instance bound to this collection and starts at index 0.
      return new TIterator();
   }

   /**
    * Creates an iterator starting from the specified index.
    */
   public TIterator Iterator(int aIndex) {
      return new TIterator(aIndex);
   }

   /**
    * Creates a copy iterator.
    */
   public TIterator Iterator(TIterator aCopy) {
      // The copy shares the collection but has its own index, so advancing one never moves the
      // other.
      return new TIterator(aCopy.iIndex);
   }
}
