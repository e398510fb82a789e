/*
 * Keeps Face objects in a singly linked list threaded through each face's own next field: add
 * appends at the tail and resets that face's link, and clear forgets both ends.
 */
package com.pelmerio.bricks3dengine.extras.quickhull;

class FaceList {
        private Face head;
        private Face tail;

        FaceList() {
        }

        public void clear() {
            this.head = this.tail = null;
        }

        public void add(Face face) {
            if (head == null) {
                head = face;
            } else {
                tail.next = face;
            }
            face.next = null;
            tail = face;
        }

        public Face first() {
            return head;
        }

        public boolean isEmpty() {
            return head == null;
        }
    }
