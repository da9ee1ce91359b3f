/*
 * Schedules rendering operations grouped by issue ID and runs them on a background thread, ordered
 * by what the reader is viewing. Public calls post work to a private internal handler thread. That
 * thread alone reads and writes the operation queues and issue lists. Each started operation is
 * posted to a second operations thread, and when it finishes it posts back so the internal thread
 * can start the next one. At most mMaxConcurrentOperations operations run at once, and the
 * constructor sets this to one. Whenever the issue priority list changes, listeners registered on
 * the main thread are told which issues left and which joined.
 */
package fi.selbenix.maggio.reader.rendering;

import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Must be constructed on a thread with a Looper, in practice the main thread: the no-argument
 * Handler binds to the constructing thread, and the listener callbacks assert that they run on the
 * main thread.
 */
public class RuleEngine
   {
   /**
    * Listeners are held weakly so that registering does not keep them alive; cleared references
    * stay in the list and are skipped during notification.
    */
   private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners = new ArrayList<WeakReference<IssueRenderingLifecycleListener>>();
   /**
    * In the shown code, TOC_GRID switches the page priority function. PAGES lets an operation on
    * an adjacent page compete with one on a visible page by intra-page priority.
    */
   public enum ViewMode
      {
      UNKNOWN,
      PAGES,
      PAGES_ZOOMED,
      TOC_GRID
      }

   // MARK: Private properties

   private Handler mInternalQueue;
   /**
    * Operations posted here run one after another, because a HandlerThread processes its messages
    * in order.
    */
   private Handler mOperationsBackgroundQueue;
   /**
    * Delivers listener notifications on the thread that constructed the engine.
    */
   private Handler mMainThreadHandler;
   /**
    * Compared against the size of mExecutingOperations before any start.
    */
   private int mMaxConcurrentOperations;
   /**
    * Assigned on the caller's thread by setViewMode and read by the sort comparators on the
    * internal thread.
    */
   private ViewMode mViewMode;

   // Internal properties
   private Issue.Orientation mCurrentOrientation;
   /**
    * Null when no issue is open; while it is set, startNextOperation considers only this issue's
    * queue.
    */
   private String mCurrentlyReadingIssueID;
   /**
    * Page indices the reader sees, in the order given; replaced as a whole by a cloned array.
    */
   private int[] mVisiblePages;
   /**
    * Pending operations per issue ID, kept sorted so that index 0 is the next to start; an issue
    * whose queue becomes empty through a successful start is removed from the map.
    */
   private HashMap<String, ArrayList<Operation>> mOperationPriorityQueues;
   /**
    * Rebuilt by reprioritizeIssues; its iteration order decides which issue's queue is tried first
    * when no issue is open.
    */
   private LinkedHashSet<String> mIssueIDPriorityList;
   /**
    * Holds each ID at most once, because downloadBegan removes an ID before adding it.
    */
   private ArrayList<String> mDownloadingIssues;
   private ArrayList<String> mPreparingIssues;
   /**
    * May hold the same ID more than once, since IDs are added without a check; removeIssue removes
    * every copy.
    */
   private ArrayList<String> mIssuesWithMandatoryPagesProcessed;
   /**
    * Operations handed to the operations thread that have not finished yet; each leaves this list
    * when its completion runnable runs on the internal thread.
    */
   private ArrayList<Operation> mExecutingOperations;

   // MARK: Initialization

   public RuleEngine()
      {
      mOperationPriorityQueues = new HashMap<String, ArrayList<Operation>>();
      mIssueIDPriorityList = new LinkedHashSet<String>();
      mDownloadingIssues = new ArrayList<String>();
      mPreparingIssues = new ArrayList<String>();
      mIssuesWithMandatoryPagesProcessed = new ArrayList<String>();
      mExecutingOperations = new ArrayList<Operation>();
      // Bookkeeping gets its own thread, so queue changes and sorting do not wait behind a running
      // operation.
      HandlerThread internalThread = new HandlerThread(toString() + ".internal");
      internalThread.start();
      mInternalQueue = new Handler(internalThread.getLooper());
      HandlerThread operationsBackgroundThread = new HandlerThread(toString() + ".operations");
      operationsBackgroundThread.start();
      mOperationsBackgroundQueue = new Handler(operationsBackgroundThread.getLooper());
      mMainThreadHandler = new Handler();
      mMaxConcurrentOperations = 1;
      mViewMode = ViewMode.UNKNOWN;
      // Each thread lowers its own priority as its first message, because setThreadPriority with
      // no thread ID applies to the calling thread.
      mInternalQueue.post(new Runnable()
      {
         public void run()
            {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            }
      });
      mOperationsBackgroundQueue.post(new Runnable()
      {
         public void run()
            {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            }
      });
      }

   /**
    * This is not posted to the internal queue, so it changes ordering only at the next
    * reprioritization, such as a later setVisiblePages or addOperation.
    */
   public void setViewMode(ViewMode viewMode)
      {
      mViewMode = viewMode;
      }

   // MARK: Private class methods

   private static int compare(int x, int y)
      {
      // Gives the sign of the difference, negative when x sorts first; for example, compare(2, 5)
      // returns -3.
      return x - y;
      }

   // MARK: Public methods

   public void addOperation(final Operation operation)
      {
      // Insertion, sorting and any start happen later on the internal thread; this call returns at
      // once.
      mInternalQueue.post(new Runnable()
            {
            @Override
            public void run()
               {
               addOperationInternal(operation);
               }
            });
      }

   public void downloadBegan(final String issueID)
      {
      mInternalQueue.post(new Runnable()
            {
            @Override
            public void run()
               {
               Log.info("issueID '" + issueID + "'.");
               // Removing first keeps a single entry per ID and moves a repeated download to the
               // end, which lowers its rank among downloading issues.
               mDownloadingIssues.remove(issueID);
               mDownloadingIssues.add(issueID);
               reprioritizeIssues();
               }
            });
      }

   public void mandatoryPagesProcessed(final String issueID)
      {
      mInternalQueue.post(new Runnable()
            {
            @Override
            public void run()
               {
               Log.info("issueID '" + issueID + "'.");
               // Once the ID is in this list, reprioritizeIssues no longer puts it in the early
               // group of downloading issues.
               mIssuesWithMandatoryPagesProcessed.add(issueID);
               reprioritizeIssues();
               }
            });
      }

   public void downloadDidEnd(final String issueID)
      {
      mInternalQueue.post(new Runnable()
            {
            @Override
            public void run()
               {
               Log.info("issueID '" + issueID + "'.");
               mDownloadingIssues.remove(issueID);
               // When the download ends, queued work is dropped unless the issue is open or being
               // prepared.
               if ((mCurrentlyReadingIssueID == null || !mCurrentlyReadingIssueID.equals(issueID)) && !mPreparingIssues.contains(issueID))
                  {
                  removeIssue(issueID);
                  }
               reprioritizeIssues();
               // The priority list may now lead with another issue, so a start is attempted.
               startNextOperation();
               }
            });
      }

   public void setCurrentlyReadingIssue(final String issueID)
      {
      mInternalQueue.post(new Runnable()
            {
            @Override
            public void run()
               {
               Log.info("issueID '" + issueID + "'.");
               if (issueID != null)
                  {
                  // The opened issue counts as having its mandatory pages processed, and an empty
                  // queue is created so the open issue has an entry in the map before any
                  // operation arrives.
                  mIssuesWithMandatoryPagesProcessed.add(issueID);
                  ArrayList<Operation> issueOperationQueue = mOperationPriorityQueues.get(issueID);
                  if (issueOperationQueue == null)
                     {
                     issueOperationQueue = new ArrayList<Operation>();
                     mOperationPriorityQueues.put(issueID, issueOperationQueue);
                     }
                  }
               else if (mCurrentlyReadingIssueID != null)
                  {
                  // On closing, the previous issue's queue is dropped unless it is still
                  // downloading; a downloading issue is left for downloadDidEnd to handle.
                  if (!mDownloadingIssues.contains(mCurrentlyReadingIssueID))
                     {
                     removeIssue(mCurrentlyReadingIssueID);
                     }
                  }
               // Assigned before the calls below, so they rank, sort and start the newly opened
               // issue.
               mCurrentlyReadingIssueID = issueID;
               reprioritizeIssues();
               reprioritizeOperationsForCurrentlyReadingIssue();
               startNextOperation();
               }
            });
      }

   public void setVisiblePages(int[] visiblePages)
      {
      // Cloned on the caller's thread, so later writes to the caller's array cannot change what
      // the internal thread sorts by.
      final int[] finalVisiblePages = visiblePages.clone();
      mInternalQueue.post(new Runnable()
            {
            @Override
            public void run()
               {
               // Posted runnables run in order, so calling setCurrentlyReadingIssue with a
               // non-null ID first, from the same thread, satisfies this check.
               Assertions.assertTrue(mCurrentlyReadingIssueID != null);
               // Builds a log string such as "[ 3, 4 ]".
               StringBuffer buffer = new StringBuffer("[ ");
               for(int i = 0; i < finalVisiblePages.length; i++)
                  {
                  if(i > 0)
                     {
                     buffer.append(", ");
                     }
                  buffer.append(finalVisiblePages[i] + "");
                  }
               buffer.append(" ]");
               Log.info("setVisiblePages '" + buffer + "'.");
               mVisiblePages = finalVisiblePages;
               // This only resorts the queue and starts nothing; the new order is used at the next
               // completion or addition.
               reprioritizeOperationsForCurrentlyReadingIssue();
               }
            });
      }

   public void setCurrentOrientation(final Issue.Orientation currentOrientation)
      {
      mInternalQueue.post(new Runnable()
         {
         @Override
         public void run()
            {
            Log.info("orientation '" + currentOrientation + "'.");
            // An unchanged orientation is skipped to avoid a needless resort.
            if(mCurrentOrientation != currentOrientation)
               {
               mCurrentOrientation = currentOrientation;
               reprioritizeOperationsForCurrentlyReadingIssue();
               }
            }
      });
      }

   // MARK: Private methods

   private void removeIssue(String issueID)
      {
      // Calls cancel() on each queued operation, then drops the queue and every mandatory-pages
      // entry for the ID; operations already executing are no longer in this queue and are not
      // cancelled here.
      ArrayList<Operation> issueOperationQueue = mOperationPriorityQueues.get(issueID);
      if (issueOperationQueue != null)
         {
         for (Operation operation : issueOperationQueue)
            {
            operation.cancel();
            }
         }
      mOperationPriorityQueues.remove(issueID);
      mIssuesWithMandatoryPagesProcessed.removeAll(Collections.singleton(issueID));
      }

   private void reprioritizeIssues()
      {
      Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

      // The order is: the open issue, preparing issues, downloading issues whose mandatory pages
      // are not processed, then the remaining downloading issues. The set keeps each ID at its
      // first position. Example: with A open and downloading [B, C] where C is processed, the
      // result is A, B, C; if B is processed instead, it is A, C, B.
      LinkedHashSet<String> issueIDPriorityList = new LinkedHashSet<String>();

      if (mCurrentlyReadingIssueID != null)
         {
         issueIDPriorityList.add(mCurrentlyReadingIssueID);
         }
      for (String issueID : mPreparingIssues)
         {
         issueIDPriorityList.add(issueID);
         }
      for (String issueID : mDownloadingIssues)
         {
         if (!mIssuesWithMandatoryPagesProcessed.contains(issueID))
            {
            issueIDPriorityList.add(issueID);
            }
         }
      issueIDPriorityList.addAll(mDownloadingIssues);

      // Compares the new list with the previous one; for example, old {A, B} and new {A, C} give
      // added {C} and removed {B}.
      final LinkedHashSet<String> added = new LinkedHashSet<String>(issueIDPriorityList);
      added.removeAll(mIssueIDPriorityList);
      final LinkedHashSet<String> removed = new LinkedHashSet<String>(mIssueIDPriorityList);
      removed.removeAll(issueIDPriorityList);

      if (added.size() > 0 || removed.size() > 0)
         {
         // Posted because listeners are touched only on the main thread; the two sets are new
         // objects built on each call, so later rebuilds do not change them.
         mMainThreadHandler.post(new Runnable()
         {
            public void run()
               {
               notifyLifecycleListeners(added, removed);
               }
         });
         }

      // Stored after the diff, so the next call compares against this list.
      mIssueIDPriorityList = issueIDPriorityList;
      }

   public void addRenderingLifecycleListener(IssueRenderingLifecycleListener listener)
      {
      Assertions.assertMainThread();
      // Adding the same listener twice stores two references, and that listener is then notified
      // twice per event.
      mRenderingLifecycleListeners.add(new WeakReference<IssueRenderingLifecycleListener>(listener));
      }

   public void removeRenderingLifecycleListener(IssueRenderingLifecycleListener listener)
      {
      Assertions.assertMainThread();
      WeakReference<IssueRenderingLifecycleListener> referenceToRemove = null;
      for (WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners)
         {
         IssueRenderingLifecycleListener potentialListener = listenerRef.get();
         // Matches by identity; only the first matching reference is cleared and removed.
         if (listener == potentialListener)
            {
            referenceToRemove = listenerRef;
            break;
            }
         }

      if (referenceToRemove != null)
         {
         referenceToRemove.clear();
         mRenderingLifecycleListeners.remove(referenceToRemove);
         }
      }

   private void notifyLifecycleListeners(final LinkedHashSet<String> added, final LinkedHashSet<String> removed)
      {
      // End notifications go out before begin notifications within a single update.
      for (String id : removed)
         {
         notifyLifecycleListenersRenderingContextDidEndForIssue(id);
         }
      for (String id : added)
         {
         notifyLifecycleListenersRenderingContextDidBeginForIssue(id);
         }
      }

   private void notifyLifecycleListenersRenderingContextDidBeginForIssue(String issueID)
      {
      Assertions.assertMainThread();
      // Iterates over a copy, so a listener may add or remove listeners inside its callback
      // without disturbing the loop.
      for (WeakReference<IssueRenderingLifecycleListener> reference : new ArrayList<WeakReference<IssueRenderingLifecycleListener>>(mRenderingLifecycleListeners))
         {
         IssueRenderingLifecycleListener issueRenderingLifecycleListener = reference.get();
         if(issueRenderingLifecycleListener != null)
            {
            issueRenderingLifecycleListener.issueRenderingContextDidBeginForIssue(issueID);
            }
         }
      }

   private void notifyLifecycleListenersRenderingContextDidEndForIssue(String issueID)
      {
      Assertions.assertMainThread();
      for (WeakReference<IssueRenderingLifecycleListener> reference : new ArrayList<WeakReference<IssueRenderingLifecycleListener>>(mRenderingLifecycleListeners))
         {
         IssueRenderingLifecycleListener issueRenderingLifecycleListener = reference.get();
         if(issueRenderingLifecycleListener != null)
            {
            issueRenderingLifecycleListener.issueRenderingContextDidEndForIssue(issueID);
            }
         }
      }

   public void processingBegan(final String issueID)
      {
      // Sends a begin notification without touching mIssueIDPriorityList, so if reprioritizeIssues
      // later adds this ID, listeners get a second begin.
      mMainThreadHandler.post(new Runnable()
            {
            @Override
            public void run()
               {
               notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
               }
            });
      }

   private void reprioritizeOperationsForCurrentlyReadingIssue()
      {
      Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

      // Sorts the open issue's queue in place so index 0 is the next to start; nothing is sorted
      // while visible pages are unknown or empty.
      ArrayList<Operation> issueOperationQueue = mOperationPriorityQueues.get(mCurrentlyReadingIssueID);
      if (issueOperationQueue != null && issueOperationQueue.size() != 0)
         {
         if (mVisiblePages != null && mVisiblePages.length != 0)
            {
            Function<Integer> pageIndexPriority;

            // Example with visible [8, 3]: page 8 gets 0, page 3 gets 1, page 0 gets 2 and page 5
            // gets 7, so unlisted pages follow all listed ones in page order.
            if (mViewMode == ViewMode.TOC_GRID)
               {
               // In the TOC grid, visible pages are rendered in the order they are listed,
               // followed by the rest in page order
               pageIndexPriority =new Function<Integer>()
                  {
                  public Integer function(Integer pageIndex)
                     {
                     int foundIndex = -1;

                     for(int i = 0; i < mVisiblePages.length; i++)
                        {
                        if(pageIndex == mVisiblePages[i])
                           {
                           foundIndex = i;
                           break;
                           }
                        }
                     return Integer.valueOf(foundIndex != -1 ? foundIndex : (mVisiblePages.length + pageIndex));
                     }
                  };
               }
            else
               {
               // Gives the distance to the nearest visible page; with visible [4, 5], page 5 gets
               // 0, page 7 gets 2 and page 1 gets 3.
               pageIndexPriority = new Function<Integer>()
                  {
                  public Integer function(Integer pageIndex)
                     {
                     int minDistance = Integer.MAX_VALUE;

                     for(int i = 0; i < mVisiblePages.length; i++)
                        {
                        if(pageIndex == mVisiblePages[i])
                           {
                           return Integer.valueOf(0);
                           }
                        int dist = Math.abs(mVisiblePages[i] - pageIndex);
                        if(dist < minDistance)
                           {
                           minDistance = dist;
                           }
                        }

                     return Integer.valueOf(minDistance);
                     }
                  };
               }

            final Function<Integer> function = pageIndexPriority;

            // Prioritize the operations:
            Collections.sort(issueOperationQueue, new Comparator<Operation>()
               {
               public int compare(Operation op1, Operation op2)
                  {
                  // Spread layout is read from op1's issue only; the flag is set when either page
                  // carries an ad ID.
                  boolean spreadLayoutAtLeastOneAdPage = op1.getIssue().usesSpreadLayout() && (op1.getPage().getAdID() != null || op2.getPage().getAdID() != null);

                  // Orientation beats page distance, so an operation matching the current
                  // orientation on a far page sorts before a non-matching one on a visible page.
                  if (op1.getOrientation() != op2.getOrientation() && !spreadLayoutAtLeastOneAdPage && mCurrentOrientation != null)
                     {
                     // Prioritize operation with orientation equal to current orientation:
                     return op1.getOrientation() == mCurrentOrientation ? -1 : 1;
                     }
                  else
                     {
                     // For spread-layout ads on the same page index, landscape goes first whatever
                     // the current orientation is.
                     if (spreadLayoutAtLeastOneAdPage && op1.getPageIndex() == op2.getPageIndex())
                        {
                        // Prioritize landscape operations for spread layout ads:
                        if (op1.getOrientation() == op2.getOrientation())
                           {
                           return 0;
                           }
                        return op1.getOrientation() == Issue.Orientation.LANDSCAPE ? -1 : 1;
                        }
                     else
                        {
                        // Order by page priority relative to mVisiblePages:
                        int priority1 = function.function(op1.getPageIndex());
                        int priority2 = function.function(op2.getPageIndex());
                        // In PAGES mode, an operation on a visible page (priority 0) against one a
                        // page away (priority 1) is ordered by intra-page priority instead.
                        // Example: page 5 visible with intra 3 against page 6 with intra 1 puts
                        // the page 6 operation first.
                        boolean canDelayZoomedImageRendering = mViewMode == ViewMode.PAGES;
                        boolean isAdjacentPage = false;
                        if (canDelayZoomedImageRendering)
                           {
                           isAdjacentPage = op1.getPageIndex() != op2.getPageIndex()
                                              && Math.abs(priority1 - priority2) == 1
                                              && (priority1 == 0 || priority2 == 0);
                           }
                        int result;
                        if ((result = RuleEngine.compare(priority1, priority2)) != 0 && !(canDelayZoomedImageRendering && isAdjacentPage))
                           {
                           return result;
                           }
                        else
                           {
                           // Order by intra-page priority:
                           return RuleEngine.compare(op1.getIntraPagePriority(), op2.getIntraPagePriority());
                           }
                        }
                     }
                  }
               });
            }
         }
      }

   private void reprioritizeOperationsForProcessingOrPreparingIssue(String issueID)
      {
      Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

      // Used for issues that are not open; orders by page index from the first page, so pages 3,
      // 0, 1 sort as 0, 1, 3.
      ArrayList<Operation> issueOperationQueue = mOperationPriorityQueues.get(issueID);
      if (issueOperationQueue != null && issueOperationQueue.size() != 0)
         {
         final Function<Integer> pageIndexPriority = new Function<Integer>()
            {
            public Integer function(Integer pageIndex)
               {
               if (pageIndex == 0)
                  {
                  return Integer.valueOf(0);
                  }
               return Integer.valueOf(Math.abs(0 - pageIndex));
               }
            };

         // Prioritize the operations:
         Collections.sort(issueOperationQueue, new Comparator<Operation>()
            {
            public int compare(Operation op1, Operation op2)
               {
               // Order by page distance from the first page:
               int priority1 = pageIndexPriority.function(op1.getPageIndex());
               int priority2 = pageIndexPriority.function(op2.getPageIndex());
               return RuleEngine.compare(priority1, priority2);
               }
            });
         }
      }

   private void addOperationInternal(Operation operation)
      {
      Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

      String issueID = operation.getIssueID();
      ArrayList<Operation> issueOperationQueue = mOperationPriorityQueues.get(issueID);
      if (issueOperationQueue == null)
         {
         issueOperationQueue = new ArrayList<Operation>();
         mOperationPriorityQueues.put(issueID, issueOperationQueue);
         }
      // The operation is appended and then the queue is resorted, so a new operation can move
      // ahead of ones queued earlier.
      issueOperationQueue.add(operation);

      // The open issue's queue is sorted around the visible pages; any other issue's queue by
      // distance from page 0.
      if (mCurrentlyReadingIssueID != null && issueID.equals(mCurrentlyReadingIssueID))
         {
         reprioritizeOperationsForCurrentlyReadingIssue();
         }
      else
         {
         reprioritizeOperationsForProcessingOrPreparingIssue(issueID);
         }

      startNextOperation();
      }

   private void startOperation(final Operation operation)
      {
      // Runs on the operations thread; completion is posted back so that mExecutingOperations
      // changes only on the internal thread.
      mOperationsBackgroundQueue.post(new Runnable()
            {
            @Override
            public void run()
               {
               try
                  {
                  // Checked again here because the operation can be cancelled after it was
                  // dequeued; a skipped operation still goes through the completion step below.
                  if (!operation.isCancelled())
                     {
                     operation.run();
                     }
                  }
               catch (Exception e)
                  {
                  Log.error("Operation failed", e);
                  }
               // Reached after success, after a caught Exception, or after a skip, so in each of
               // these cases the slot is freed and the next start is attempted.
               mInternalQueue.post(new Runnable()
                     {
                     @Override
                     public void run()
                        {
                        mExecutingOperations.remove(operation);
                        startNextOperation();
                        }
                     });
               }
            });
      }

   private boolean tryStartingNextOperation(String issueID)
      {
      Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

      // An empty or missing queue counts as done, so callers stop retrying
      boolean started = true;
      ArrayList<Operation> issueOperationQueue = mOperationPriorityQueues.get(issueID);
      if (issueOperationQueue != null && issueOperationQueue.size() != 0)
         {
         // Takes the head of the queue. A cancelled head is discarded and false is returned so the
         // caller tries the next one; if it was the last entry, the empty queue stays in the map
         // and the next call returns true.
         Operation operation = issueOperationQueue.get(0);
         issueOperationQueue.remove(0);
         if (!operation.isCancelled())
            {
            mExecutingOperations.add(operation);
            if (issueOperationQueue.size() == 0)
               {
               mOperationPriorityQueues.remove(issueID);
               }
            startOperation(operation);
            }
         else
            {
            started = false;
            }
         }
      return started;
      }

   private boolean startNextOperationForIssue(String issueID)
      {
      Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

      // Returns true whenever the queue was non-empty on entry, even when every entry was
      // cancelled and nothing started; returns false only for a missing or empty queue.
      boolean started = true;
      ArrayList<Operation> issueOperationQueue = mOperationPriorityQueues.get(issueID);
      if (issueOperationQueue != null && issueOperationQueue.size() != 0)
         {
         // Each failed attempt has removed one cancelled operation, so the loop ends once a start
         // succeeds or the queue runs out.
         while (!tryStartingNextOperation(issueID))
            {
            // Continue trying the next operation for the issue until it successfully starts or there are no longer any operations in the queue.
            }
         }
      else
         {
         started = false;
         }
      return started;
      }

   private void startNextOperation()
      {
      Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

      // With the limit at one, nothing new starts while an operation runs; the completion runnable
      // calls back here to continue.
      if (mExecutingOperations.size() < mMaxConcurrentOperations)
         {
         // With no issue open, issues are tried in priority-list order, and the first that reports
         // true ends the search.
         if (mCurrentlyReadingIssueID == null)
            {
            for (String issueID : mIssueIDPriorityList)
               {
               if (startNextOperationForIssue(issueID))
                  {
                  return;
                  }
               }
            return;
            }

         // While an issue is being read, only its operations are started, in prioritized order:
         startNextOperationForIssue(mCurrentlyReadingIssueID);
         }
      }

   /**
    * Maps a value to another value of the same type; used here to turn a page index into a sort
    * priority.
    */
   private static abstract class Function<T>
      {
      public abstract T function(T x);
      }

   }
