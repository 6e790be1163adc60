// Non-local-means-like denoise of an 8-bit BGR image (3 bytes per pixel, row-major).
// Each pixel becomes the weighted mean of the pixels in a search window; the weight of a
// candidate falls with the squared difference of the 3x3 patches around both pixels.
// h = filter strength (larger = smoother).

#define SEARCH 5
#define PATCH 1

inline float3 px(__global const uchar *img, int x, int y, int w, int hgt) {
	x = clamp(x, 0, w - 1);
	y = clamp(y, 0, hgt - 1);
	return convert_float3(vload3(y * w + x, img));
}

__kernel void denoise(__global const uchar *src, __global uchar *dst, int w, int hgt, float h) {
	int x = get_global_id(0), y = get_global_id(1);
	if (x >= w || y >= hgt) return;
	float inv = 1.0f / (h * h * (2 * PATCH + 1) * (2 * PATCH + 1) * 3);
	float3 sum = (float3)(0.0f);
	float wsum = 0.0f;
	for (int dy = -SEARCH; dy <= SEARCH; dy++) {
		for (int dx = -SEARCH; dx <= SEARCH; dx++) {
			float d = 0.0f;
			for (int py = -PATCH; py <= PATCH; py++) {
				for (int pxo = -PATCH; pxo <= PATCH; pxo++) {
					float3 diff = px(src, x + pxo, y + py, w, hgt) - px(src, x + dx + pxo, y + dy + py, w, hgt);
					d += dot(diff, diff);
				}
			}
			float wt = exp(-d * inv);
			sum += wt * px(src, x + dx, y + dy, w, hgt);
			wsum += wt;
		}
	}
	float3 r = sum / wsum;
	vstore3(convert_uchar3_sat_rte(r), y * w + x, dst);
}
