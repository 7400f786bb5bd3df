/* Stand-in for the detection_based_tracker native library that AcActivity loads; nothing calls into it. */
