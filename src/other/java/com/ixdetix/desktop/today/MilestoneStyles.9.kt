package com.ixdetix.desktop.today
