/*
 * Orders one dictation session's steps: partials are accepted until processing starts, then
 * processing, delivery and persistence follow, each granted once and only after the previous one.
 */
package com.pelvavex.xiangdu.session

/**
 * After invalidate, every method returns false.
 */
class DictationSessionGate { private var valid=true; private var delivered=false; private var persisted=false; private var processed=false; fun acceptPartial():Boolean=valid&&!processed&&!delivered; fun beginProcess():Boolean{if(valid&&!processed){processed=true;return true};return false}; fun beginDelivery():Boolean{if(valid&&processed&&!delivered){delivered=true;return true};return false}; fun beginPersistence():Boolean{if(valid&&delivered&&!persisted){persisted=true;return true};return false}; fun invalidate(){valid=false} }
