package com.ixdetix.desktop
