/* Stand-in for the player SDK native libraries hv, curl and ffmpeg: empty; ffplayer.c does the work. */
