package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.rendario.tyjfjy.Playlist.PlaylistExpander;
import com.rendario.tyjfjy.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists from and to a file, and holds the current playlist
 * instance. (Access to this playlist is restricted to the scope of this package.)
 * 
 */
public class Audio293030_PlaylistManager extends IntentService
{
   // The instance of Playlist that the service works with -
   private static Playlist currentPlaylist;

   // The object this service loads and saves the playlist file with -
   private volatile PlaylistLoader loader;

   // The object the service expands the playlist via -
   private volatile PlaylistExpander expander;

   // whether the service instance was cancelled or not -
   private volatile boolean cancelled;

   // the status this service instance is currently processing -
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * A basic constructor that calls the super.
    */
   public Audio293030_PlaylistManager()
   {
      // CLASS_NAME is a compile-time constant, so using it here before its declaration is valid.
      super(CLASS_NAME); // Sets the name of the worker thread

   } // end public Audio293030_PlaylistManager()

   // The name of the worker thread -
   private static final String CLASS_NAME = "Audio293030_PlaylistManager";

   // The preferences file in which the playlist status will be stored -
   private static final String PREF_PLAYLIST_STATUS = "com.rendario.tyjfjy.Audio293030.PlaylistManager";

   /*
    * App actions or intents to which we intend to respond -
    */
   static final String ACTION_LOAD = "com.rendario.tyjfjy.Audio293030.PlaylistManager.action.LOAD";
   static final String ACTION_SAVE = "com.rendario.tyjfjy.Audio293030.PlaylistManager.action.SAVE";
   static final String ACTION_EXPAND = "com.rendario.tyjfjy.Audio293030.PlaylistManager.action.EXPAND";
   static final String ACTION_CANCEL = "com.rendario.tyjfjy.Audio293030.PlaylistManager.action.CANCEL";

   /*
    * App extras or data properties that we intend to handle at our own discretion -
    */
   static final String EXTRA_FILENAME = "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
   static final String EXTRA_FILES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /*
    * The extra to handle to specify that a playlist file should be saved after it has been expanded -
    */
   static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /*
    * The extra to handle to specify the maximum age a playlist should be to be reused, measured in
    * milliseconds -
    */
   static final String EXTRA_MAX_AGE_MILLISECS = "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /*
    * App broadcasts intended for application components to hear and use -
    */
   static final String BROADCAST_PLAYLIST_LOADED = "com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   static final String BROADCAST_PLAYLIST_EXPANDED = "com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_SAVED = "com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /*
    * The extra that tells the status of the service when the playlist was not loaded or an error occurred -
    */
   static final String EXTRA_STATUS = "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";

   /*
    * The extra that tells which playlist was processed -
    */
   static final String EXTRA_PLAYLIST_ID = "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";

   /*
    * App broadcast that tells there was an error while processing a playlist -
    */
   static final String BROADCAST_ERROR = "com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.ERROR";

   /**
    * @return the current playlist
    */
   static Playlist getPlaylist()
   {
      // Static, so it is shared by every instance and caller in the package. It is null until a
      // load or expand succeeds or setPlaylist is called.
      return currentPlaylist;

   } // end static Playlist getPlaylist()

   /**
    * Replaces the current playlist.
    * 
    * @param playlist the new current playlist
    */
   static void setPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;

   } // end static void setPlaylist(Playlist playlist)

   /**
    * Returns the last status of this playlist operation as we left it on our last run ...
    * 
    * @param context a reference to the context calling for the status
    * @return the playlist status as of the last load/save/expand activity
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      // Returned when the preferences hold no status.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      // Get the application preferences ...
      SharedPreferences appPrefs = context.getSharedPreferences(PREF_PLAYLIST_STATUS,
            Context.MODE_PRIVATE);

      // With no stored value, UNKNOWN is returned. Stored values come only from setStatus via
      // name(), so renaming an enum constant makes valueOf throw IllegalArgumentException on a
      // value left from an earlier run.
      if (appPrefs != null && appPrefs.contains("STATUS"))
      {
         // Get the status our last run ...
         status = PlaylistStatus.valueOf(appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;

   } // end PlaylistStatus readStatus()

   /**
    * @return true if the playlist was being expanded when we last saw it in the preferences storage, or
    *         false otherwise
    */
   static boolean isExpanding(ContextWrapper context)
   {
      // The status comes from preferences, so it reflects the last run even after the process was
      // restarted.
      return readStatus(context) == PlaylistStatus.EXPANDING;

   } // end static boolean isExpanding(ContextWrapper context)

   /**
    * @return true if the playlist was loading or expanding when we last saw it in the storage, or false
    *         otherwise
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = Audio293030_PlaylistManager.readStatus(context);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

   } // end static boolean isLoadingOrExpanding(ContextWrapper context)

   /**
    * @return true if the playlist was saving or expanding when we last saw it in the storage, or false
    *         otherwise
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = Audio293030_PlaylistManager.readStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

   } // end static boolean isSavingOrExpanding(ContextWrapper context)

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Service#onCreate()
    */
   @Override
   public void onCreate()
   {
      super.onCreate();

   } // end void onCreate()

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Service#onDestroy()
    */
   @Override
   public void onDestroy()
   {
      // if we're not saving and the loader is still busy, we need to signal
      // our intent to cancel before we go away ...
      if (this.status != PlaylistStatus.SAVING
            && (this.loader != null && (loader.isRunning() || loader.isPending())))
      {
         // A save in progress is left to finish. Any other busy read or write is told to stop
         // before the service goes away.
         this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }

      // if we currently have a playlist being expanded we need to
      // signal our intent to
      // cancel the expansion before we go away ...
      if (Audio293030_PlaylistManager.this.expander != null
            && (Audio293030_PlaylistManager.this.expander.isPending() || Audio293030_PlaylistManager.this.expander
                  .isRunning()))
      {
         Audio293030_PlaylistManager.this.expander.cancel();
      }

      super.onDestroy();

   } // end void onDestroy()

   /*
    * (non-Javadoc)
    * 
    * @see android.app.IntentService#onHandleIntent(android.content.Intent)
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      Playlist newPlaylist = null;

      // A null intent is ignored.
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            // The status is stored before the work starts, so readers see LOADING while the load
            // is running.
            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day by default -
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                  86400000L);

            // A missing or empty filename is an error; with null, the error broadcast carries no
            // filename.
            if (filename != null && !"".equals(filename))
            {
               // Load the playlist with the given filename and maxAge value ...
               newPlaylist = this.loadPlaylist(filename, maxAge);

               // Cancellation is checked before the result, so a playlist that finished loading as
               // a cancel arrived is dropped and currentPlaylist stays unchanged.
               if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                     || (this.expander != null && this.expander.isCancelled()))
               {
                  // The playlist loading was cancelled -
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                  // Inform interested parties ...
                  this.broadcastError(filename, null);

               } // end if ( this.cancelled || ... )
               else if (newPlaylist != null)
               {
                  // It loaded OK, inform interested parties -

                  if (newPlaylist != null)
                  {
                     final Intent loadedIntent = new Intent();

                     loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Update the current playlist -
                     Audio293030_PlaylistManager.currentPlaylist = newPlaylist;

                     loadedIntent.putExtra(EXTRA_FILENAME, filename);

                     this.sendBroadcast(loadedIntent);

                  } // end if ( newPlaylist != null )

               } // end else if ( newPlaylist != null )
               else
               {
                  // The load operation failed, inform interested parties -
                  final Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // Also inform them of the status when we stopped -
                  notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());

                  // Also, which filename it had -
                  notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                  this.sendBroadcast(notLoadedIntent);

               } // end else
            } // end if ( filename != null && !"".equals( filename ) )
            else
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);

            } // end else
         } // end if ( ACTION_LOAD.equals( action ) )
         else if (ACTION_EXPAND.equals(action))
         {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion always works on the shared current playlist. If there is none,
            // ERROR_EXPANDING is broadcast with no playlist id.
            Playlist expandedPlaylist = Audio293030_PlaylistManager.getPlaylist();
            String playlistId = null;

            boolean saveAfterExpanding = false;
            if (expandedPlaylist != null)
            {
               playlistId = expandedPlaylist.id;
               // Missing resource id extras default to 0.
               final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);

               // Check if we have a filename and we've been told to save
               // after expansions ...
               if (!"".equals(filename))
               {
                  saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               // A cancel that arrived before expansion started skips the resource lookups
               // entirely.
               if (this.cancelled)
               {
                  // The service was cancelled -
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  // Inform interested parties ...
                  this.broadcastError(null, expandedPlaylist.id);

                  return;
               }
               else
               {
                  // Get the application resources from the package ...
                  final Resources appResources = this.getResources();

                  if (expandedPlaylist != null && appResources != null)
                  {
                     // A new expander is made for each request and kept in the field, so onDestroy
                     // and onStartCommand can cancel it.
                     this.expander = new PlaylistExpander(expandedPlaylist.id,
                           expandedPlaylist.title);

                     if (Audio293030_PlaylistManager.this.expander != null)
                     {
                        // Every resource id must be present: a missing extra reads as 0, and
                        // getStringArray(0) throws Resources.NotFoundException.
                        final String[] expandFiles = appResources
                              .getStringArray(filesId);
                        final String[] expandTitles = appResources
                              .getStringArray(titlesId);
                        final String[] expandDescriptions = appResources
                              .getStringArray(descsId);
                        final String[] expandTypes = appResources
                              .getStringArray(typesId);

                        // Copy the properties of the current playlist to the
                        // expander -
                        this.expander.author = expandedPlaylist.author;
                        this.expander.category = expandedPlaylist.category;

                        this.expander.description = expandedPlaylist.description;
                        this.expander.image = expandedPlaylist.image;

                        // Expand the parameters we received from the resource
                        // IDs -
                        expandedPlaylist = this.expander.expand(expandFiles, expandTitles,
                              expandDescriptions, expandTypes).build();
                     } // end if ( Audio293030_PlaylistManager.this.expander != null
                     else
                     {
                        expandedPlaylist = null;
                     } // end else

                  } // end if ( expandedPlaylist != null && appResources != null )
                  else
                  {
                     // If we couldn't access the application's resources,
                     // we have nothing to expand with, so there's no
                     // expanded playlist ...
                     expandedPlaylist = null;

                  } // end else
               } // end else

               // Check whether the expansion was cancelled ...
               if (Audio293030_PlaylistManager.this.expander != null
                     && Audio293030_PlaylistManager.this.expander.isCancelled())
               {
                  // The playlist expansion was cancelled -
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  // Inform interested parties ...
                  this.broadcastError(null, playlistId);

               } // end if
               else if (expandedPlaylist != null)
               {
                  // EXPANDED is set before the broadcast. A following save moves the status on to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  this.setStatus(PlaylistStatus.EXPANDED);

                  if (expandedPlaylist != null)
                  {
                     final Intent expandedIntent = new Intent();

                     expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Update the current playlist -
                     Audio293030_PlaylistManager.currentPlaylist = expandedPlaylist;

                     // This is the id of expandedPlaylist, which was just made the current
                     // playlist.
                     expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                           Audio293030_PlaylistManager.this.currentPlaylist.id);

                     this.sendBroadcast(expandedIntent);
                  } // end if ( expandedPlaylist != null )

                  // If we've been told to store the playlist just expanded -
                  if (saveAfterExpanding)
                  {
                     this.savePlaylist(expandedPlaylist, filename);
                  } // end if ( saveAfterExpanding )

               } // end else if
               else
               {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);

               } // end else
            } // end if ( expandedPlaylist != null )
            else
            {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);

            } // end else

         } // end else if ( ACTION_EXPAND.equals( action ) )
         else if (ACTION_SAVE.equals(action))
         {
            this.setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves the shared playlist. A null playlist or a missing filename ends in
            // ERROR_SAVING.
            this.savePlaylist(Audio293030_PlaylistManager.getPlaylist(), filename);

         } // end else if ( ACTION_SAVE.equals( action ) )
         else if (ACTION_CANCEL.equals(action))
         {

         } // end else if ( ACTION_CANCEL.equals( action ) )
      } // end if ( intent != null )

   } // end void onHandleIntent(Intent intent)

   /* (non-Javadoc)
    * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // If this is a CANCEL action for this service ...
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         // Set the cancel flag ...
         this.cancelled = true;

         // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread,
         // so a CANCEL is applied here at once instead of waiting behind the intent being handled.
         // The volatile fields make these flags visible to the worker. cancelled is never cleared,
         // so every later intent this instance handles is treated as cancelled.
         if (this.loader != null)
         {
            // Set it also in the loader ...
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
         }
         if (this.expander != null)
         {
            // Cancel the expansion as well ...
            this.expander.cancel();
         }

         // IntentService quits its worker looper in onDestroy, so intents still queued behind this
         // one are not handled.
         this.stopSelf();

      } // end if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )

      // The CANCEL intent is still passed on to the queue, where it reaches the empty
      // ACTION_CANCEL branch in onHandleIntent.
      return super.onStartCommand(intent, flags, startId);

   } // end public int onStartCommand(Intent intent, int flags, int startId)

   /**
    * Loads the playlist from the given file, unless the file is older than the given maximum age.
    * 
    * @param filename the name of the playlist file
    * @param maxAgeMilliseconds the maximum age of the file, or 0 or less for any age
    * @return the loaded playlist, or null if none was loaded
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
   {
      Playlist loadedPlaylist = null;

      this.loader = new PlaylistLoader();

      if (this.loader != null)
      {
         try
         {
            final long now = System.currentTimeMillis();

            this.loader.open(this, filename);

            // A cancelled read returns null without changing the status here; a failed read
            // returns null with the status ERROR_LOADING.
            if (!this.loader.isCancelled() && !this.loader.hasFailed())
            {
               // Age is measured from the time taken before the read. For example, with maxAge
               // 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge and the file
               // is STALE. A negative age means the timestamp is in the future.
               final long age = now - this.loader.timestamp;

               // A file that is too old, or dated in the future, isn't used -
               if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds))
               {
                  // Returning null makes onHandleIntent broadcast NOT_LOADED with status STALE.
                  this.setStatus(PlaylistStatus.STALE);

                  return null;
               }

               loadedPlaylist = this.loader.read(this);

               this.setStatus(PlaylistStatus.FRESH);
            }
            else if (this.loader.hasFailed())
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (final FileNotFoundException fileNotFoundE)
         {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the general one or NOT_FOUND is never set.
            this.setStatus(PlaylistStatus.NOT_FOUND);

         } // end catch ( FileNotFoundException fileNotFoundE )
         catch (final IOException e)
         {
            // Something didn't work while reading the file ...
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }

      } // end if ( this.loader != null )

      return loadedPlaylist;

   } // end private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )

   /**
    * Saves the given playlist to the given file.
    * 
    * @param audioPlaylist the playlist to save
    * @param filename the name of the file to save it to
    */
   private void savePlaylist(Playlist audioPlaylist, String filename)
   {
      if (audioPlaylist == null || filename == null || "".equals(filename))
      {
         this.setStatus(PlaylistStatus.ERROR_SAVING);

         this.broadcastError(filename, null);

         // We have no filename or playlist, return ...
         return;

      } // end if ( audioPlaylist == null || filename == null )

      // Needed when called after an expansion, where the status is still EXPANDED.
      this.setStatus(PlaylistStatus.SAVING);

      // While the status is SAVING, onDestroy does not cancel this loader.
      this.loader = new PlaylistLoader(audioPlaylist);

      if (this.loader == null)
      {
         return;

      } // end if ( loader == null )

      try
      {
         // Write the playlist out to the file -
         this.loader.write(this, filename);

         // SAVED is set only when write returns without throwing.
         this.setStatus(PlaylistStatus.SAVED);

         final Intent savedIntent = new Intent();

         savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
         savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

         savedIntent.putExtra(EXTRA_FILENAME, filename);

         this.sendBroadcast(savedIntent);

      } // end try
      catch (final IOException e)
      {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);

         this.broadcastError(filename, null);

      }

   } // end private void savePlaylist(Playlist audioPlaylist, String filename)

   /**
    * Sets the current status and stores it in the preferences.
    * 
    * @param status the new status
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      // Get the application preferences ...
      final SharedPreferences appPrefs = this.getSharedPreferences(PREF_PLAYLIST_STATUS,
            Context.MODE_PRIVATE);

      if (appPrefs != null)
      {
         final SharedPreferences.Editor editor = appPrefs.edit();

         if (editor != null)
         {
            editor.putString("STATUS", status.name());

            // commit() writes synchronously, so readStatus from another component sees the new
            // value as soon as this returns. This runs on the worker thread, so blocking here does
            // not hold up the UI.
            editor.commit();

         } // end if ( editor != null )
      } // end if ( appPrefs != null )

   } // end private void setStatus(PlaylistStatus status)

   /**
    * Broadcasts the error broadcast that indicates which operation and playlist failed.
    * 
    * @param filename if not null, a string with the filename to associate with this broadcast
    * @param playlistId a string with the playlist id, or null
    */
   private void broadcastError(String filename, String playlistId)
   {
      // Callers set the status before calling this, because the broadcast carries this.status as
      // it stands at the moment of the call.
      final Intent errorIntent = new Intent();

      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // So listeners know what had happened -
      errorIntent.putExtra(EXTRA_STATUS, this.status.name());

      // Filename and playlist id are added only when non-null, so receivers must allow either
      // extra to be absent.
      if (filename != null)
      {
         errorIntent.putExtra(EXTRA_FILENAME, filename);

      } // end if ( filename != null )

      if (playlistId != null)
      {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      } // end if ( playlistId != null )

      this.sendBroadcast(errorIntent);

   } // end private void broadcastError(String filename, String playlistId)

} // end public class Audio293030_PlaylistManager extends IntentService
