package com.pelnono.chat
