package com.bravovio.player.view;

/**
 * 渲染目标
 *
 */
public interface RenderTarget<T> {}
