package com.pelvavex.xiangdu.audio
