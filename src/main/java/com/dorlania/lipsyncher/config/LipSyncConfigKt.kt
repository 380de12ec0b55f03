package com.dorlania.lipsyncher.config
